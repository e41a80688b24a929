package com.belrazo.binder.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A day as a sortable key ("yyyyMMdd", local time), and back to the day's midnight.
 */
public class DateKeyUtils {

    public static String toKey(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    public static Date fromKey(String key) {
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(key);
        } catch (ParseException e) {
            return null;
        }
    }
}
