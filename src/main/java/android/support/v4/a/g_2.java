package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The name the code uses for the support library's LocalBroadcastManager; each member hands on to
 * the library.
 */
public final class g_2 {
    private final LocalBroadcastManager manager;

    private g_2(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance */
    public static g_2 b(Context context) {
        return new g_2(LocalBroadcastManager.getInstance(context));
    }

    /** sendBroadcast */
    public boolean d(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
