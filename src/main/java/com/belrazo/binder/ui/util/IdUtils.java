package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks on ids and id-like strings: emptiness, equality and e-mail addresses.
 */
public class IdUtils {

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Two ids are the same only when both are given and equal; two missing ids are not.
     */
    public static boolean isSameId(String id1, String id2) {
        return !TextUtils.isEmpty(id1) && id1.equals(id2);
    }

    public static boolean isSame(String id1, String id2) {
        return isSameId(id1, id2);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
