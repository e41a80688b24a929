package com.belrazo.binder.core.sync;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts the app's data sync once per sign-in: when the user comes online it posts the sync event
 * (ActionPayload 167, the one BinderAppManager posts after a proxy change); reset forgets the
 * sign-in so the next one syncs again.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    private static final SyncManager instance = new SyncManager();

    private boolean synced;

    public static SyncManager getInstance() {
        return instance;
    }

    public static void onUserOnline() {
        instance.start();
    }

    private synchronized void start() {
        if (synced) {
            return;
        }
        synced = true;
        Log.d(TAG, "start: posting the sync event");
        EventBus.getDefault().post(new ActionPayload(167));
    }

    public synchronized void reset() {
        synced = false;
    }
}
