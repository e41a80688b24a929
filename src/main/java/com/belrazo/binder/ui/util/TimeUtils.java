package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * The current time, as milliseconds and as a local date-time label usable in a file name.
 */
public class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The current local date and time, e.g. "2024-05-01 14.30"; no characters that file names
     * refuse.
     */
    public static String formatCurrentTime(Context context) {
        String pattern = DateFormat.is24HourFormat(context) ? "yyyy-MM-dd HH.mm" : "yyyy-MM-dd hh.mm a";
        return DateFormat.format(pattern, new Date(now())).toString();
    }
}
