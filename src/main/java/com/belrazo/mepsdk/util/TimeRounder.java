/*
 * Rounds a date up to the next five-minute mark in the device's default time zone, dropping
 * seconds and milliseconds.
 */
package com.belrazo.mepsdk.util;

import java.util.Calendar;
import java.util.Date;

public class TimeRounder {

    /**
     * Example: 10:07 moves to 10:10, 10:03 to 10:05, and 10:56 to 11:00, while 10:05:30 becomes
     * 10:05:00. From 23:55 on the result is 23:55, so it never moves into the next day.
     */
    public static Date roundUpToFiveMinutes(Date source) {
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTime(source);
        int hour = utcCal.get(Calendar.HOUR_OF_DAY);
        int minute = utcCal.get(Calendar.MINUTE);
        if (hour == 23 && minute >= 55) {
            utcCal.set(Calendar.MINUTE, 55);
            utcCal.set(Calendar.SECOND, 0);
            utcCal.set(Calendar.MILLISECOND, 0);
            return utcCal.getTime();
        }
        if (minute <= 55) {
            int remain = minute % 10;
            utcCal.add(Calendar.MINUTE, remain == 0 || remain == 5 ? 0 : remain < 5 ? 5 - remain
                    : 10 - remain);
        } else {
            utcCal.add(Calendar.HOUR_OF_DAY, 1);
            utcCal.set(Calendar.MINUTE, 0);
        }
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MILLISECOND, 0);
        return utcCal.getTime();

    }

}
