package com.belrazo.binder.ui.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.isdk.ApiClient;
import com.belrazo.util.Log;

/**
 * Takes the notifications the core pushes to the signed-in app and hands each payload on as a
 * local broadcast (IntentActions.ACTION_NOTIFICATION, the payload as extras) for the app's parts
 * that follow them.
 */
public class AppEventListener implements ApiClient.NotificationListener {
    private static final String TAG = "AppEventListener";
    private final Context context;

    public AppEventListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onNotification(Bundle payload) {
        Log.d(TAG, "onNotification: {}", payload);
        Intent intent = new Intent(IntentActions.ACTION_NOTIFICATION);
        intent.putExtras(payload);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
