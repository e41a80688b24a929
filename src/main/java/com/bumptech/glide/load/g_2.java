package com.bumptech.glide.load;

import java.nio.charset.Charset;

/**
 * The name the code uses for Glide's Key: the constant it reads.
 */
public final class g_2 {
    /** Key.CHARSET */
    public static final Charset a = Key.CHARSET;

    private g_2() {
    }
}
