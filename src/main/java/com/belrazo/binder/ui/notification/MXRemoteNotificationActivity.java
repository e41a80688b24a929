/*
 * Receives a notification tap and logs the intent. Once the app manager is initialized and a user
 * is logged in, it passes the intent to NotificationHelper and finishes. Launches replayed from
 * recent-apps history and taps during a live meeting are not passed on.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;

public class MXRemoteNotificationActivity extends Activity {

    private static final String TAG = MXRemoteNotificationActivity.class.getSimpleName();

    public MXRemoteNotificationActivity() {
    }

    /**
     * True when the system relaunched this activity from recents, so the same notification intent
     * is being delivered again.
     */
    private boolean isLaunchedFromHistory() {
        if (getIntent() == null)
            return false;
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    private void handleIntent(Intent intent) {
        String callingActivity = getCallingActivity() == null ? "null" : getCallingActivity().flattenToString();
        Log.i(TAG, "calling activity: " + callingActivity);
        if (!isLaunchedFromHistory()
                && !LiveMeetManager.isMeetInProgress()) {
            NotificationHelper.handleNotificationIntent(this, intent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null)
            Log.i(TAG, "extras = " + intent);

        // getInstance is called for its side effect before isInitialized is checked; its return
        // value is discarded.
        BinderAppManager.getInstance();
        if (BinderAppManager.isInitialized()) {
            if (SessionManager.getInstance().isLoggedIn()) {
                handleIntent(intent);
            }
        }
    }
}
