/*
 * Reduces the device's active network to three states for the client.
 */
package com.belrazo.isdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's active network.
 */
public class NetUtil {

    public enum NetworkState {
        NET_NO, NET_WIFI, NET_MOBILE
    }

    public static NetworkState getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager, no active network and a network not yet connected all count as no network.
        if (info == null || !info.isConnected()) {
            return NetworkState.NET_NO;
        }
        // Only TYPE_WIFI is Wi-Fi; any other connected type, ethernet included, reports as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.NET_WIFI : NetworkState.NET_MOBILE;
    }
}
