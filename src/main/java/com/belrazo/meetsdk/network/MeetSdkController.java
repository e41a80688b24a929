/*
 * A broadcast receiver is registered on the application once start is called. It turns each
 * connectivity broadcast into two callback calls: first onNetworkChanged, then
 * onNetworkStateChanged with the active network's state. Instances are built only through create,
 * and the callback given there receives every event.
 */
package com.belrazo.meetsdk.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Watches the device's network for the meeting engine: each change is told to the callback
 * (onNetworkChanged), with the state as code 170 (connected) or 160 (disconnected, with a
 * message).
 */
public class MeetSdkController {

    public interface Callback {
        void onNetworkChanged();

        void onNetworkStateChanged(int code, String message);

        void onSdkEvent(Bundle bundle);
    }

    private final Application application;
    private final Callback callback;
    private BroadcastReceiver receiver;

    private MeetSdkController(Application application, Callback callback) {
        this.application = application;
        this.callback = callback;
    }

    public static MeetSdkController create(Application application, Callback callback) {
        return new MeetSdkController(application, callback);
    }

    /**
     * A second call finds the receiver already set and returns, so one controller never registers
     * two receivers.
     */
    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing ConnectivityManager and a null active network both fall to the else
                // branch and are reported as disconnected.
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                // onNetworkChanged is called first on every broadcast, whatever the state, so the
                // state code always arrives after it.
                callback.onNetworkChanged();
                if (info != null && info.isConnected()) {
                    callback.onNetworkStateChanged(170, null);
                } else {
                    callback.onNetworkStateChanged(160, "network unavailable");
                }
            }
        };
        application.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
