package com.belrazo.binder.ui.util;

import java.text.Normalizer;

/**
 * File-name text checks: Unicode normalization and whether a name is usable as a file name.
 */
public class TextHelper {
    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

    /**
     * NFC form, trimmed.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC).trim();
    }

    /**
     * A name is valid when it is not empty, not "." or "..", and has no path separator, reserved
     * character or control character.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || ILLEGAL_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
