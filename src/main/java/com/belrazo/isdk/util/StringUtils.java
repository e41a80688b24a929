package com.belrazo.isdk.util;

/**
 * String helpers of the protocol client.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
