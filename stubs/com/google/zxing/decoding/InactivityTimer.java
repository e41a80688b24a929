package com.google.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the copied-in ZXing capture code's InactivityTimer (not served by a registry):
 * finishes the scan screen after five minutes without activity.
 */
public class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        this.finisher = activity::finish;
        onActivity();
    }

    /** Restarts the countdown. */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        if (!activity.isFinishing()) {
            handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
        }
    }

    /** Stops the countdown. */
    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
