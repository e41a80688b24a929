package c;

import android.os.Bundle;

import icepick.Icepick;

/**
 * The name the code uses for Icepick; each member hands on to it.
 */
public final class a_2 {
    private a_2() {
    }

    /** restoreInstanceState */
    public static <T> void b(T target, Bundle state) {
        Icepick.restoreInstanceState(target, state);
    }

    /** saveInstanceState */
    public static <T> void d(T target, Bundle state) {
        Icepick.saveInstanceState(target, state);
    }
}
