/*
 * Joins a scheduled meet through LiveMeetManager for the given activity. Errors are logged and
 * shown as an alert, each join status change is only logged, and completion opens the live meet
 * screen.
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
 * Joins a started meet from its details card; once joined the meet screen opens.
 */
public class JoinMeetHandler {
    private static final String TAG = "JoinMeetHandler";

    private final Activity activity;
    private final UserBinder meet;

    public JoinMeetHandler(Activity activity, UserBinder meet) {
        this.activity = activity;
        this.meet = meet;
    }

    public void join() {
        LiveMeetManager.getInstance().joinScheduledMeet(meet, new LiveMeetManager.JoinListener() {
            @Override
            public void onError5(int errorCode, String message) {
                // The failure is logged with its code and message, and the user sees only the
                // generic unable-to-join alert.
                Log.w(TAG, "join failed: code={}, message={}", errorCode, message);
                MXAlertDialog.showAlert(activity, activity.getString(R.string.Msg_Unable_Join_Meet), null);
            }

            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus status) {
                Log.i(TAG, "join status: {}", status);
            }

            @Override
            public void onJoinCompleted(String meetId) {
                // Runs only after the join completes, so the live meet screen opens once the user
                // is in the meet.
                ActivityNavigator.navigateToLiveMeet(activity, null);
            }
        });
    }
}
