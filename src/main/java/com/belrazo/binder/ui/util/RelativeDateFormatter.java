package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats date or time to display on UI
 */
public class RelativeDateFormatter {

    /**
     * Returns a date string for use in UI, with special names for today, tomorrow and yesterday.
     */
    public static String formatSmartDate(long timestamp) {
        // Never shows the time for today, because withWeekday is false and abbrevMonth is true.
        return formatSmartDateWithWord(timestamp, false);
    }

    /**
     * Returns a date string for use in UI, with special names for today, tomorrow and yesterday.
     */
    public static String formatSmartDateWithWord(long timestamp, boolean withWeekday) {
        // abbrevMonth is always true here, so dates two to six days back show weekday and date.
        return formatSmartDateFull(timestamp, withWeekday, true);
    }

    /**
     * Returns a date string for use in UI. When the date is "Today" and withWeekday is set, show the
     * time of day, otherwise just the date.
     */
    public static String formatSmartDateFull(long timestamp, boolean withWeekday, boolean abbrevMonth) {
        String label;
        long currentTime = System.currentTimeMillis();
        // Local calendar days, positive for the future; three midnights ago gives -3.
        long dayDifference = dayDifference(currentTime, timestamp);
        if (dayDifference == 0) {
            if (withWeekday) {
                // formatTimeOrDate gives only the time of day when DateUtils also treats the
                // timestamp as today.
                label = formatTimeOrDate(timestamp);
            } else {
                label = BinderAppManager.getLocalizedString(R.string.Today);
            }
        } else if (dayDifference == 1) {
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow);
        } else if (dayDifference == -1) {
            label = BinderAppManager.getLocalizedString(R.string.Yesterday);
        } else if (isWithinPastWeek(timestamp) && abbrevMonth) {
            // Reached only for -6 to -2 days, because yesterday is matched first.
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else if (isSameYear(timestamp)) {
            // Show the month and day only
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                    DateUtils.FORMAT_ABBREV_ALL |DateUtils.FORMAT_SHOW_DATE );

        } else {
            // Show the month, day and year
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_SHOW_YEAR);
        }
        return label;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm" string to a Date object, or null if it can't be parsed.
     */
    public static Date parseDateTime(String dateTimeStr) {

        Date date = null;

        // A fresh formatter is made per call because SimpleDateFormat keeps mutable parse state.
        // It uses the default locale and time zone and is lenient, so "2020-02-30 10:00" rolls
        // over to 1 March.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            // parse(String) need not consume the whole input, so trailing text after the minutes
            // is ignored.
            date = formatter.parse(dateTimeStr);
        } catch (ParseException e) {
            // Malformed text only logs the stack trace, and the caller receives null.
            e.printStackTrace();
        }
        return date;

    }

    /**
     * Returns a date and time string for use in UI.
     */
    public static String formatDayAndTime(long timestamp) {

        // Equivalent to formatDayAndTimeFull(timestamp, true, true).
        return formatDayAndTimeWithWord(timestamp, true);
    }

    /**
     * Returns a date and time string for use in UI.
     */
    public static String formatDayAndTimeWithWord(long timestamp, boolean fullMonthPattern) {

        return formatDayAndTimeFull(timestamp, true, fullMonthPattern);
    }

    /**
     * Returns a date and time string for use in UI, with special names for today, tomorrow and yesterday.
     */
    public static String formatDayAndTimeFull(long timestamp, boolean isFullWeekdayPattern, boolean fullMonthPattern) {
        String label;
        // The three exact-day branches prefix a localized word with a single space, not a comma.
        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME| AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            if (isFullWeekdayPattern)
                label = BinderAppManager.getLocalizedString(R.string.Today) + " " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
            else
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isTomorrow(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME| AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow) + " " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isYesterday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME| AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = BinderAppManager.getLocalizedString(R.string.Yesterday) + " " + DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isWithinPastWeek(timestamp) && fullMonthPattern) {
            // Past-week branch (two to six days back) shows weekday, abbreviated date and time
            // together.
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else if (isSameYear(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        }
        return label;
    }

    /**
     * Get text of days duration
     */
    public static String formatDaysAgo(long endTimeStamp, long startTimeStamp) {
        // Counts whole elapsed 24-hour periods, not calendar days: 47 hours gives 1, and 49 hours
        // gives 2.
        int days = (int) ((endTimeStamp - startTimeStamp) / 1000 / 60 / 60 / 24);
        // Fewer than two periods, including an end before the start, fall back to the full date
        // and time of startTimeStamp.
        if (days < 2) {
            return formatDayAndTime(startTimeStamp);
        } else {
            return String.format(BinderAppManager.getLocalizedString(R.string.days_ago), days);
        }
    }

    /**
     * If Today, return Today, if tomorrow, return Tomorrow, if yesterday, return Yesterday,
     * otherwise return date
     */
    public static String formatDayOrTime(long timestamp) {
        String label;
        long currentTime = System.currentTimeMillis();
        long dayDifference = dayDifference(currentTime, timestamp);
        // Today, tomorrow and yesterday are single words with no time. Any other day gets date and
        // year, even in the current year.
        if (dayDifference == 0) {
            label = BinderAppManager.getLocalizedString(R.string.Today);
        } else if (dayDifference == 1) {
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow);
        } else if (dayDifference == -1) {
            label = BinderAppManager.getLocalizedString(R.string.Yesterday);
        } else {
           label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, DateUtils.FORMAT_ABBREV_ALL |DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

        }
        return label;
    }

    /**
     * Returns a date string for binder or todo UI. When the date is today or tomorrow, "Today" or
     * "Tomorrow" is added as prefix.
     */
    public static String formatDateWithPrefix(long timestamp) {
        // Yesterday and other past days get no prefix, only the abbreviated date.
        String label = DateUtils.formatDateTime(BinderAppManager.getAppContext(), timestamp,DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE);
        if (isToday(timestamp)) {
            label = BinderAppManager.getLocalizedString(R.string.Today) + ", " + label;
        } else if (isTomorrow(timestamp)) {
            label = BinderAppManager.getLocalizedString(R.string.Tomorrow) + ", " + label;
        }
        return label;
    }

    public static String formatFullDateTime(long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
        return DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
    }

    public static String formatWeekday(long timestamp) {
        return DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

    }

    public static String formatDateAndTime(long timestamp) {
        return DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTimeOrDate(long timestamp) {
        String label;
        // Today shows only the time. Any other day goes through formatDayAndTime, which adds
        // Tomorrow, Yesterday or a date.
        if (DateUtils.isToday(timestamp)) {

            int flags = DateUtils.FORMAT_SHOW_TIME | AppUtils.getTimeFormatFlag(BinderAppManager.getInstance().getApplication()) | DateUtils.FORMAT_NUMERIC_DATE;
            label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), timestamp, flags);
        } else {
            label = formatDayAndTime(timestamp);
        }
        return label;
    }


    /**
     * Returns the number of days difference between two times, not including partial days.
     */
    public static long dayDifference(long time1, long time2) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight1 = calendar.getTimeInMillis();

        calendar.setTimeInMillis(time2);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight2 = calendar.getTimeInMillis();

        // Only whole local days survive: 23:50 and 00:10 the next day give 1.
        return Math.round((double) (midnight2 - midnight1) / DateUtils.DAY_IN_MILLIS);
    }

    public static String formatCurrentDateTime(Context context) {
        SimpleDateFormat sdfSecond = new SimpleDateFormat(":ss");
        java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat timeFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(
                Locale.getDefault(), android.text.format.DateFormat.is24HourFormat(context) ? "Hmmss" : "hmmss"),
                Locale.getDefault());
        // One captured instant feeds the date, time and seconds, so all three parts agree.
        Date now = new Date(System.currentTimeMillis());

        // Seconds are part of the locale's time pattern, placed before any AM/PM marker.
        return df.format(now) + " " + timeFormat.format(now);

    }

    /**
     * Returns true if the given time is within the last 7 days, not including today.
     */
    public static boolean isWithinPastWeek(long time) {
        long days = dayDifference(System.currentTimeMillis(), time);
        // Accepts -6 to -1, so yesterday counts but today does not.
        return days > -7 && days < 0;
    }

    /**
     * Returns true if the given time falls on a day before today.
     */
    public static boolean isBeforeToday(long date) {
        // Compares year, then month, then day in the default time zone. The zero-based Time.month
        // only needs ordering here.
        Time time = new Time();
        time.set(date);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.set(System.currentTimeMillis());
        if (thenYear < time.year) {
            return true;
        }

        if (thenYear == time.year && thenMonth < time.month) {
            return true;
        }

        // Today and any later day return false.
        return (thenYear == time.year && thenMonth == time.month && thenMonthDay < time.monthDay);
    }

    /**
     * Returns true if the two times occur on the same day.
     */
    public static boolean isSameDay(long time1, long time2) {
        // Same local calendar day: 00:01 and 23:59 match, but 23:59 and 00:01 the next day do not.
        return dayDifference(time1, time2) == 0;
    }

    /**
     * Returns true if the given time occurs in the same year as the current time.
     */
    public static boolean isSameYear(long time) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(time);
        return instance.get(Calendar.YEAR) == now.get(Calendar.YEAR);
    }

    /**
     * Returns true if the given time occurs today.
     */
    public static boolean isToday(long time) {
        return dayDifference(System.currentTimeMillis(), time) == 0;
    }

    /**
     * Returns true if the given time occurs the day after the current time.
     */
    public static boolean isTomorrow(long time) {
        return dayDifference(System.currentTimeMillis(), time) == 1;
    }

    /**
     * Returns true if the given time occurs the day before the current time.
     */
    public static boolean isYesterday(long time) {
        return dayDifference(System.currentTimeMillis(), time) == -1;
    }
}
