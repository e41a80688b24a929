/*
 * Starts a scheduled meet through LiveMeetManager for the given activity. When the meet id is
 * ready the live meet screen opens; on failure the error is logged and an unable-to-start alert is
 * shown.
 */
package com.belrazo.mepsdk.handler;

import android.app.Activity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Starts a scheduled meet from its details card; once the meet has its id the meet screen opens.
 */
public class StartMeetHandler {
    private static final String TAG = "StartMeetHandler";

    private final Activity activity;
    private final UserBinder meet;

    public StartMeetHandler(Activity activity, UserBinder meet) {
        this.activity = activity;
        this.meet = meet;
    }

    public void start() {
        // Both null arguments are passed to startScheduledMeet2 as they are; only the callback is
        // supplied.
        LiveMeetManager.getInstance().startScheduledMeet2(meet, null, new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String meetId) {
                Log.i(TAG, "started: {}", meetId);
                // Navigation waits for the meet id rather than for the call to return, so the
                // screen opens for a meet that exists.
                ActivityNavigator.navigateToLiveMeet(activity, null);
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.w(TAG, "start failed: code={}, message={}", errorCode, errorMsg);
                // The alert text is generic; the code and message reach only the log.
                MXAlertDialog.showAlert(activity, activity.getString(R.string.Msg_Unable_Start_Meet), null);
            }
        }, null);
    }
}
