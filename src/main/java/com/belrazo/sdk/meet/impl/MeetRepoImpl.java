package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

/**
 * Joins meets for the SDK's callers: the live meet manager joins (with audio), and the callback
 * gets the joined meet, or the SDK error code of the failure.
 */
public class MeetRepoImpl {
    private static final String TAG = "MeetRepoImpl";

    public void joinMeet(String meetId, String password, final ApiCallback<MeetSession> callback) {
        Log.i(TAG, "joinMeet: meetId={}", meetId);
        LiveMeetManager.getInstance().joinMeetWithPassword(meetId, password, true, new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String id) {
                if (callback != null) {
                    callback.onCompleted(new MeetSessionImpl(LiveMeetManager.getInstance().getMeetSession().getMeetSettings()));
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.w(TAG, "joinMeet: errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(ErrorCodeUtils.convertToSDKErrorCode(errorCode), errorMsg);
                }
            }
        });
    }
}
