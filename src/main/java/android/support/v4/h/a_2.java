package android.support.v4.h;

import android.support.v4.util.ArrayMap;

/**
 * The name the code uses for the support library's ArrayMap.
 */
public class a_2<K, V> extends ArrayMap<K, V> {
    public a_2() {
    }

    public a_2(int capacity) {
        super(capacity);
    }
}
