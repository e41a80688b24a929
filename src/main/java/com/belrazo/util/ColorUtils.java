package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Color helpers.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The color of a "#RRGGBB" / "#AARRGGBB" (or named) string; defaultColor when it is empty or
     * cannot be parsed.
     */
    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
