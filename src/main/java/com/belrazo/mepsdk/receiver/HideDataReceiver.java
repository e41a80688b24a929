package com.belrazo.mepsdk.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.util.Log;

/**
 * On ACTION_HIDE_DATA (a local broadcast), takes the app's data off the screen: every open
 * screen of the app is closed.
 */
public class HideDataReceiver extends BroadcastReceiver {
    private static final String TAG = "HideDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentActions.ACTION_HIDE_DATA.equals(intent.getAction())) {
            return;
        }
        Log.i(TAG, "onReceive: hiding {} screens", ActivityTracker.getInstance().getActivities().size());
        for (Activity activity : ActivityTracker.getInstance().getActivities()) {
            activity.finish();
        }
    }
}
