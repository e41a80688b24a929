package com.belrazo.isdk.network;

import com.belrazo.isdk.ApiClient;

import java.util.Observable;

/**
 * Holds the current network type and tells its observers (BinderSdkImpl) when it changes.
 */
public class NetworkNotifier extends Observable {
    private static final NetworkNotifier INSTANCE = new NetworkNotifier();

    private ApiClient.NetworkType networkType = ApiClient.NetworkType.NONE;

    public static NetworkNotifier getInstance() {
        return INSTANCE;
    }

    public ApiClient.NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * Observers are told only when the type changes.
     */
    public void setNetworkType2(ApiClient.NetworkType type) {
        if (type != networkType) {
            networkType = type;
            setChanged();
            notifyObservers(type);
        }
    }
}
