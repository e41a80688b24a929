package com.belrazo.mepsdk.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.util.Log;

/**
 * Runs an action once the client is connected to the server. start() tells the listener the
 * session is ready (the caller sets the SDK up there), then runs the action at once if the
 * client is connected, else as soon as it connects. When that does not happen within the
 * timeout, the listener hears onConnectResult(false) and the action is dropped. A later start()
 * replaces a waiting action; cancel() drops it and reports onCancelled.
 */
public class JoinSession {
    private static final String TAG = "JoinSession";

    public interface JoinSessionListener {
        void onReady();

        void onCancelled();

        void onConnectResult(boolean connected);
    }

    private final JoinSessionListener listener;
    private final long timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiClient client;
    private ApiClient.ConnectionListener connectionListener;
    private Runnable timeout;

    /**
     * @param timeoutSeconds how long start() waits for the connection
     */
    public JoinSession(JoinSessionListener listener, int timeoutSeconds) {
        this.listener = listener;
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public <P> void start(final BaseAction<P, ?> action, final P params) {
        stopWaiting();
        listener.onReady();
        client = SessionManager.getApiClient();
        Log.d(TAG, "start: action={}, client={}", action, client);
        if (client == null) {
            listener.onConnectResult(false);
            return;
        }
        if (client.getConnectionState() == ApiClient.ConnectionState.CONNECTED) {
            listener.onConnectResult(true);
            action.run(params);
            return;
        }
        connectionListener = new ApiClient.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(ApiClient.ConnectionState state, ApiClient.ConnectionInfo info,
                                                 ApiClient.ConnectionErrorType errorType) {
                if (state == ApiClient.ConnectionState.CONNECTED && connectionListener == this) {
                    stopWaiting();
                    listener.onConnectResult(true);
                    action.run(params);
                }
            }
        };
        timeout = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "start: not connected in {} ms", timeoutMillis);
                stopWaiting();
                listener.onConnectResult(false);
            }
        };
        handler.postDelayed(timeout, timeoutMillis);
        client.registerConnectionStatusListener(connectionListener);
    }

    public void cancel() {
        if (connectionListener != null) {
            stopWaiting();
            listener.onCancelled();
        }
    }

    private void stopWaiting() {
        if (connectionListener != null) {
            client.unregisterConnectionStatusListener(connectionListener);
            connectionListener = null;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }
}
