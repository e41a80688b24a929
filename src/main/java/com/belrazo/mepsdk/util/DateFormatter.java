/*
 * Formats a millisecond timestamp as an abbreviated date with the year, using Android's DateUtils
 * with the application context.
 */
package com.belrazo.mepsdk.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.BinderAppManager;

import java.util.Calendar;

public class DateFormatter {

    public static String formatTimestamp(long date) {
        Calendar chatTime = Calendar.getInstance();
        chatTime.setTimeInMillis(date);

        // Only the date and year flags are set, so the time of day never appears, and month and
        // weekday names come out abbreviated.
        String dateString = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(),
                chatTime.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);


        return dateString;
    }
}
