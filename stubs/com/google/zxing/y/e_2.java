package com.google.zxing.y;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the copied-in ZXing capture code's InactivityTimer (not served by a registry),
 * under the name the code uses: finishes the scan screen after five minutes without activity.
 */
public class e_2 {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public e_2(Activity activity) {
        this.activity = activity;
        this.finisher = activity::finish;
        b();
    }

    /** onActivity: restarts the countdown. */
    public void b() {
        handler.removeCallbacks(finisher);
        if (!activity.isFinishing()) {
            handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
        }
    }

    /** shutdown: stops the countdown. */
    public void c() {
        handler.removeCallbacks(finisher);
    }
}
