package com.belrazo.binder.ui.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day labels for list headers. Every "day" here is a local calendar day in the default time zone,
 * so labels change at local midnight rather than after 24 hours.
 */
public class DateLabels {

    /**
     * Returns a relative time string for use in headers that show a particular day. Includes a
     * special name for today, tomorrow, and yesterday.
     */
    public static String formatDayLabel(long timestamp) {
        // Same as formatDayLabelWithFlag(timestamp, false, false): today shows no time, and
        // past-week dates show weekday names.
        return formatDayLabelWithFlag(timestamp, false, false);
    }

    /**
     * Always passes true for isNeedAbbrevWeekday, so dates two to six days back are shown as a
     * weekday name.
     */
    public static String formatDayLabelWithFlag(long timestamp, boolean isNeedWeekday, boolean isAbbrevMonth) {
        return formatDayLabelFull(timestamp, isNeedWeekday, true, isAbbrevMonth);
    }

    /**
     * Returns a relative time string for use in headers that show a particular day. Includes a
     * special name for today, tomorrow, and yesterday with record of weekday, year, and month.
     */
    public static String formatDayLabelFull(long timestamp, boolean isNeedWeekday, boolean isNeedAbbrevWeekday, boolean isAbbrevMonth) {
        String label;
        long currentTime = System.currentTimeMillis();
        // Positive for future days and negative for past ones; a timestamp from two calendar days
        // ago gives -2.
        long dayDifference = daysBetween(currentTime, timestamp);
        // Order matters: the exact-day cases must run before the week test, because
        // isWithinPastWeek also accepts yesterday.
        if (dayDifference == 0) {
            if (isNeedWeekday) {
                // Shows the time of day instead of the word Today.
                label = formatTodayOrDate(timestamp, true);
            } else {
                label = BinderAppManager.getLocalizedString(R.string.Today);
            }
        } else if (dayDifference == 1) {
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow);
        } else if (dayDifference == -1) {
            label = BinderAppManager.getLocalizedString(R.string.Yesterday);
        } else if (isWithinPastWeek(timestamp) && isNeedAbbrevWeekday) {
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (isSameYear(timestamp)) {
            label =  DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else {
            // isAbbrevMonth true selects the all-numeric date here; false gives an abbreviated
            // month plus the year.
            if (isAbbrevMonth) {
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
            } else {
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
            }
        }
        return label;
    }

    /**
     * Returns a relative time string for use in headers that show a particular day. Includes a
     * special name for today, tomorrow, and yesterday.
     */
    public static String formatRelativeDate(long timestamp) {
        // Equivalent to formatRelativeDateTime(timestamp, true, true).
        return formatRelativeDateWithFlag(timestamp, true);
    }

    /**
     * Returns a relative time string for use in headers that show a particular day. Includes a
     * special name for today, tomorrow, and yesterday. Includes the time of day.
     */
    public static String formatRelativeDateWithFlag(long timestamp, boolean withWeekday) {
        // withWeekday is passed as isAbbrevMonth; isNeedWeekday is always true on this path.
        return formatRelativeDateTime(timestamp, true, withWeekday);
    }


    /**
     * Returns a relative time string for use in headers that show a particular day. Includes a
     * special name for today, tomorrow, and yesterday. Includes the time of day.
     */
    public static String formatRelativeDateTime(long timestamp, boolean isNeedWeekday, boolean isAbbrevMonth) {
        // Every branch includes the time. Today, Tomorrow and Yesterday are joined to it with ",
        // ", and today drops its prefix when isNeedWeekday is false.
        String label;
        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            if (isNeedWeekday)
                label = BinderAppManager.getLocalizedString(R.string.Today) + ", " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
            else
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isTomorrow(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow) + ", " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isYesterday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = BinderAppManager.getLocalizedString(R.string.Yesterday) + ", " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isWithinPastWeek(timestamp) && isAbbrevMonth) {
            // Weekday and time are formatted in two calls and joined; this covers two to six days
            // back.
            String date = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication());
            String time = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
            label = date + ", " + time;
        } else if (isSameYear(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) |
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        }
        return label;
    }

    /**
     * Returns a date string for use in headers that show a particular day. If it is "Today" then
     * only show the time
     */
    public static String formatDateOrToday(long timestamp) {
        // Passing false means the today branch of formatTodayOrDate never runs, so this always
        // returns formatRelativeDate(timestamp).
        return formatTodayOrDate(timestamp, false);
    }

    /**
     * Returns a date string for use in headers that show a particular day. If it is "Today" then
     * only show the time
     */
    public static String formatTodayOrDate(long timestamp, boolean isNeedWeekday) {
        String label;
        // Only today with isNeedWeekday gives a bare time. Today without it goes to
        // formatRelativeDate, which adds the Today prefix.
        if (DateUtils.isToday(timestamp) && isNeedWeekday) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags );
        } else {
           label = formatRelativeDate(timestamp);
        } 
        return label;
    }

    /**
     * Returns the number of days difference between two times, not including partial days.
     */
    public static long daysBetween(long time1, long time2) {
        // Calendar.getInstance uses the default time zone, so midnight here is local midnight.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight1 = calendar.getTimeInMillis();

        // setTimeInMillis recomputes every field, so nothing from the first time carries into the
        // second midnight.
        calendar.setTimeInMillis(time2);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight2 = calendar.getTimeInMillis();

        // Time of day is discarded first. 23:50 and 00:10 the next morning differ by 1, while
        // 00:10 and 23:50 on the same day differ by 0.
        return Math.round((midnight2 - midnight1) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Returns true if the given time is within the last 7 days, not including today.
     */
    public static boolean isWithinPastWeek(long time) {
        long days = daysBetween(System.currentTimeMillis(), time);
        // Accepts -6 to -1: yesterday counts, but today and the date seven days back do not.
        return days > -7 && days < 0;
    }

    /**
     * Returns true if the given time occurs in the same year as the current time.
     */
    public static boolean isSameYear(long time) {
        // Compares only the YEAR field in the default time zone, so 31 December and 1 January
        // differ even one minute apart.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(time);
        return instance.get(Calendar.YEAR) == now.get(Calendar.YEAR);
    }

    /**
     * Returns true if the given time occurs the day after the current time.
     */
    public static boolean isTomorrow(long time) {
        return daysBetween(System.currentTimeMillis(), time) == 1;
    }

    /**
     * Returns true if the given time occurs the day before the current time.
     */
    public static boolean isYesterday(long time) {
        return daysBetween(System.currentTimeMillis(), time) == -1;
    }
}
