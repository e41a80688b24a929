/*
 * Turns the API client's connection-state callbacks into the integer codes listed on
 * startListening and passes them to a ResultCallback. The field holds at most one listener.
 * startListening registers a new one on the client taken from SessionManager at construction, and
 * stopListening unregisters it and clears the field.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ConnectionErrorType;
import com.belrazo.isdk.ApiClient.ConnectionInfo;
import com.belrazo.isdk.ApiClient.ConnectionListener;
import com.belrazo.isdk.ApiClient.ConnectionState;

public class ConnectionWatcher {

    private final ApiClient client;
    private ConnectionListener connectionListener;

    public ConnectionWatcher() {
        this.client = SessionManager.getApiClient();
    }

    public void stopListening() {
        if (connectionListener != null) {
            client.unregisterConnectionStatusListener(connectionListener);
            // Clearing the field makes a second stopListening call do nothing.
            connectionListener = null;
        }
    }

    /**
     * Reports connection states as 0 (none), 1 (connected), 2 (disconnected)
     * and 3 (connecting or reconnecting).
     */
    public void startListening(final ResultCallback<Integer> callback) {
        // The field is overwritten without unregistering any earlier listener, so stopListening
        // removes only the newest one; pair each start with a stop.
        connectionListener = new ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state, ConnectionInfo info, ConnectionErrorType errType) {
                // The info and error type are ignored; with a null callback the listener stays
                // registered but reports nothing.
                switch (state) {
                    case NONE: {
                        if (callback != null) {
                            callback.onCompleted(0);
                        }
                        break;
                    }
                    case CONNECTING:
                    case RECONNECTING: {
                        if (callback != null) {
                            callback.onCompleted(3);
                        }
                        break;
                    }
                    case CONNECTED: {
                        if (callback != null) {
                            callback.onCompleted(1);
                        }
                        break;
                    }
                    case DISCONNECTED: {
                        if (callback != null) {
                            callback.onCompleted(2);
                        }
                        break;
                    }
                }
            }
        };
        client.registerConnectionStatusListener(connectionListener);
    }


}
