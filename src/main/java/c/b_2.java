package c;

import android.os.Bundle;

import icepick.Injector;

/**
 * The name the code uses for Icepick's Injector, with its nested Object (b_3) and Helper (a_2).
 */
public class b_2 {
    /** Injector.Object */
    public static class b_3<T> extends Injector.Object<T> {
    }

    /** Injector.Helper; each member hands on to it. */
    public static class a_2 extends Injector.Helper {
        public a_2(String baseKey) {
            super(baseKey);
        }

        /** getInt */
        public int a(Bundle state, String key) {
            return getInt(state, key);
        }

        /** getString */
        public String d(Bundle state, String key) {
            return getString(state, key);
        }

        /** putInt */
        public void e(Bundle state, String key, int value) {
            putInt(state, key, value);
        }

        /** putString */
        public void h(Bundle state, String key, String value) {
            putString(state, key, value);
        }
    }
}
