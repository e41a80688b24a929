package com.bumptech.glide.r;

import com.bumptech.glide.util.Util;

/**
 * The name the code uses for Glide's Util hash helpers; each member hands on to the library.
 */
public final class k {
    private k() {
    }

    /** hashCode(int) */
    public static int m(int value) {
        return Util.hashCode(value);
    }

    /** hashCode(int, int) */
    public static int n(int value, int accumulator) {
        return Util.hashCode(value, accumulator);
    }
}
