package com.belrazo.binder.ui.util;

import android.content.Context;

/**
 * Formats a meet's duration for its row; the format is AppUtils.formatDuration's.
 */
public class DurationUtils {

    public static String formatDuration(Context context, long duration) {
        return AppUtils.formatDuration(duration);
    }
}
