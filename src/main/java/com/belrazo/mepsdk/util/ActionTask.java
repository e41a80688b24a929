package com.belrazo.mepsdk.util;

import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.util.Log;

/**
 * A step that needs the client connected: execute() runs onExecute() at once when it is, else as
 * soon as it connects; after 10 s without a connection onFailed() runs instead.
 */
public abstract class ActionTask {
    private static final String TAG = "ActionTask";

    protected abstract void onExecute();

    public void onFailed() {
        Log.w(TAG, "onFailed: not connected");
    }

    public void execute() {
        new JoinSession(new JoinSession.JoinSessionListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onConnectResult(boolean connected) {
                if (!connected) {
                    onFailed();
                }
            }
        }, 10).start(new BaseAction<Void, Void>(null) {
            @Override
            public void run(Void params) {
                onExecute();
            }
        }, null);
    }
}
