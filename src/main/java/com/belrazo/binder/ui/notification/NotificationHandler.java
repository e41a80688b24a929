/*
 * Turns a tapped push intent into a ring call, keeping no state of its own. The intent's user id
 * is read first, then the push payload is parsed asynchronously and its meet_id is looked up
 * through the user-binders interactor. A meet that is found and has not ended is handed to
 * RingCallManager by its board id. A parse error, an empty key, a failed query, or a missing or
 * ended meet is logged (an empty key is not) and ends the chain without ringing.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.Map;

/**
 * Opens a tapped meet-invite push (action_loc_key "MIA"): the meet of the push rings on the ring
 * screen as a normal MIA (it stays up when someone joins the meet, which has already started),
 * for the account the push was sent to.
 */
public final class NotificationHandler {
    private static final String TAG = "NotificationHandler";

    /**
     * Private so the class is used only through its static method.
     */
    private NotificationHandler() {
    }

    public static void handle(Activity activity, Intent intent) {
        // Read before parsing so that both nested callbacks can capture it as a final local.
        final String userId = MepClientInternal.getUserIdFromIntent(intent);
        MEPClient.parseRemoteNotification(intent, new ApiCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> result) {
                String meetKey = result.get("meet_id");
                Log.d(TAG, "handle(), meetKey={}, userId={}", meetKey, userId);
                // A missing or empty meet_id ends handling without querying the interactor or
                // logging a warning.
                if (TextUtils.isEmpty(meetKey)) {
                    return;
                }
                InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetKey, new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder binder) {
                        // A null binder is treated the same as an ended meet, so nothing rings.
                        if (binder == null || binder.isMeetEnded()) {
                            Log.w(TAG, "handle(), the meet is over");
                            return;
                        }
                        // Only the board id of the queried binder is carried into the new
                        // MeetBinderObject.
                        RingCallManager.getInstance().startRingCall(new MeetBinderObject(binder.getBoardId()), userId, false, true);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A failed query is only logged; the user gets no feedback.
                        Log.w(TAG, "handle(), queryMeet errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "handle(), errorCode={}, errorMsg={}", errorCode, errorMsg);
            }
        });
    }
}
