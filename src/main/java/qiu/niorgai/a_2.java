package qiu.niorgai;

import android.app.Activity;

/**
 * The name the code uses for StatusBarCompat; each member hands on to it.
 */
public final class a_2 {
    private a_2() {
    }

    /** setStatusBarColor */
    public static void a(Activity activity, int statusColor) {
        StatusBarCompat.setStatusBarColor(activity, statusColor);
    }

    /** translucentStatusBar */
    public static void b(Activity activity) {
        StatusBarCompat.translucentStatusBar(activity);
    }
}
