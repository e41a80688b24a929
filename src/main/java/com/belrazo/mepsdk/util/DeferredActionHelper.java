package com.belrazo.mepsdk.util;

import android.os.Looper;
import android.os.MessageQueue;

import com.belrazo.binder.lifecycle.ActivityTracker;

/**
 * Holds back UI work (such as a prompt) while the app has no resumed screen to show it on, for
 * example between two activities; the work runs when the main thread is idle with a screen
 * resumed again.
 */
public class DeferredActionHelper {
    private static final DeferredActionHelper instance = new DeferredActionHelper();

    public interface IdleCallback {
        void onIdle();
    }

    public static DeferredActionHelper getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return ActivityTracker.getInstance().getCurrentActivity() == null;
    }

    /**
     * Runs the callback on the main thread the first time it is idle while not busy.
     */
    public void runWhenIdle(final IdleCallback callback) {
        Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (isBusy()) {
                    return true;
                }
                callback.onIdle();
                return false;
            }
        });
    }
}
