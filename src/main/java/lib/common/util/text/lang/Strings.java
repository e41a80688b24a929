package lib.common.util.text.lang;

import android.text.TextUtils;

/**
 * String checks used by the interactors.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean areEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }
}
