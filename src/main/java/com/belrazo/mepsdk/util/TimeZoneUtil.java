/*
 * Builds TimeZoneInfo records (Java zone, English display name, "GMT±HH:MM" offset) and formats
 * instants as they read in another zone. On first use, getSupportedTimeZoneId loads a bundled
 * asset list of supported zones into two static lists and maps any zone id onto that list.
 * getDefaultTimeZoneId uses this mapping, first for the device zone and then for the user's zone.
 * The format methods shift the instant by the difference between the zones' offsets before
 * formatting with DateUtils.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.calendar.TimeZoneInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timezone util
 */
public class TimeZoneUtil {
    // Support zone ids
    private static ArrayList<String> zoneIds = new ArrayList<>();
    // All time zone info
    private static ArrayList<TimeZoneInfo> zoneDataList = new ArrayList<>();

    /**
     * Create time zone information with zone id
     */
    public static TimeZoneInfo createTimeZoneInfo(String supportZoneId) {
        TimeZoneInfo info = new TimeZoneInfo();
        info.setZoneId(supportZoneId);
        fillTimeZoneInfo(info);
        return info;
    }

    public static boolean hasSameDisplayTime(Context context, long milliseconds, TimeZone fromZone, TimeZone toZone1, TimeZone toZone2) {
        // Compares date-only strings (abbreviated month, day and year, with no time), so true
        // means the instant shows the same date when moved into either target zone.
        return TextUtils.equals(formatTimeBetweenZones(context, milliseconds, fromZone, toZone1), formatTimeBetweenZones(context, milliseconds, fromZone, toZone2));
    }

    private static String formatTimeBetweenZones(Context context, long milliseconds, TimeZone from, TimeZone to) {
        if (from != null && to != null) {
            // Moves the instant by the raw-offset difference, then corrects by one hour when
            // exactly one zone is in daylight time at the moved instant. DateUtils formats in the
            // device's default zone, so this shows the `to` wall time when `from` is that zone.
            // Example: from raw +8h to raw -5h subtracts 13 hours, or 12 when only `to` is in
            // daylight time. A null zone skips the shift.
            milliseconds -= (from.getRawOffset() - to.getRawOffset());
            if (!from.inDaylightTime(new Date(milliseconds)) && to.inDaylightTime(new Date(milliseconds))) {
                milliseconds += 3600000L;
            } else if (from.inDaylightTime(new Date(milliseconds)) && !to.inDaylightTime(new Date(milliseconds))) {
                milliseconds -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, milliseconds,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDateTimeBetweenZones(Context context, long milliseconds, TimeZone from, TimeZone to) {
        if (from != null && to != null) {
            // Same shift as formatTimeBetweenZones, with the same date-and-year output and no time
            // of day.
            milliseconds -= (from.getRawOffset() - to.getRawOffset());
            if (!from.inDaylightTime(new Date(milliseconds)) && to.inDaylightTime(new Date(milliseconds))) {
                milliseconds += 3600000L;
            } else if (from.inDaylightTime(new Date(milliseconds)) && !to.inDaylightTime(new Date(milliseconds))) {
                milliseconds -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, milliseconds,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDateBetweenZones(Context context, long milliseconds, TimeZone from, TimeZone to) {
        if (from != null && to != null) {
            // Same shift again; this output adds a 12-hour time to the date and year.
            milliseconds -= (from.getRawOffset() - to.getRawOffset());
            if (!from.inDaylightTime(new Date(milliseconds)) && to.inDaylightTime(new Date(milliseconds))) {
                milliseconds += 3600000L;
            } else if (from.inDaylightTime(new Date(milliseconds)) && !to.inDaylightTime(new Date(milliseconds))) {
                milliseconds -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, milliseconds, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Date and time in the `to` zone, as formatDateBetweenZones shows them.
     */
    public static String formatDateTime(Context context, long milliseconds, TimeZone from, TimeZone to) {
        return formatDateBetweenZones(context, milliseconds, from, to);
    }

    /**
     * Date and year in the `to` zone, as formatDateTimeBetweenZones shows them.
     */
    public static String formatDate(Context context, long milliseconds, TimeZone from, TimeZone to) {
        return formatDateTimeBetweenZones(context, milliseconds, from, to);
    }

    public static String getDefaultTimeZoneId() {
        // Tries the device zone first, then the current user's stored zone, each mapped onto the
        // supported list. getSupportedTimeZoneId returns "" on no match, which the empty checks
        // rely on. "America/Los_Angeles" is the last fallback.
        String defaultTimeZone = TimeZoneUtil.getSupportedTimeZoneId(TimeZone.getDefault().getID());
        if (TextUtils.isEmpty(defaultTimeZone)) {
            String zoneId = SessionManager.getInstance().getCurrentUser().getTimezone();
            if (zoneId != null && !TextUtils.isEmpty(zoneId)) {
                defaultTimeZone = getSupportedTimeZoneId(zoneId);
            }
        }

        if (TextUtils.isEmpty(defaultTimeZone)) {
            defaultTimeZone = "America/Los_Angeles";
        }
        return defaultTimeZone;
    }

    /**
     * get supported time zone id by current time zone
     *
     * @return supported time zone id
     */
    public static String getSupportedTimeZoneId(String zoneId) {
        // The asset is read into both lists, which stay index-aligned. Because this emptiness
        // check is the only guard, an asset with no entries is reread on every call. A missing
        // asset raises IllegalStateException.
        if (zoneIds.isEmpty()) {
            String timeZoneDataJson;
            try {
                timeZoneDataJson = AppUtils.readStreamToString(BinderAppManager.getAppContext().getAssets().open("time_zone_data.json"));
            } catch (IOException e) {
                throw new IllegalStateException("time_zone_data.json is missing", e);
            }
            JsonParser parser = new JsonParser();
            JsonArray json = parser.parse(timeZoneDataJson).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement element : json) {
                TimeZoneInfo timeZoneInfo = gson.fromJson(element, TimeZoneInfo.class);
                fillTimeZoneInfo(timeZoneInfo);
                zoneIds.add(timeZoneInfo.getZoneId());
                zoneDataList.add(timeZoneInfo);
            }
        }
        // An exact id wins. Otherwise the first listed zone with the same offset and daylight
        // rules is returned, so asset order decides between equivalent zones. An id Java does not
        // recognize resolves to GMT and matches the first entry with GMT rules.
        if (zoneIds.contains(zoneId)) {
            return zoneId;
        } else {
            TimeZone timezone = TimeZone.getTimeZone(zoneId);
            for (TimeZoneInfo info : zoneDataList) {
                if (timezone.hasSameRules(info.getTimeZone())) {
                    return info.getZoneId();
                }
            }
        }
        return "";
    }

    /**
     * Fill time zone information
     *
     * @param zoneInfo On input, it must contains zone id
     */
    public static void fillTimeZoneInfo(TimeZoneInfo zoneInfo) {
        String supportZoneId = zoneInfo.getZoneId();
        TimeZone timeZone = TimeZone.getTimeZone(supportZoneId);
        zoneInfo.setTimeZone(timeZone);
        Calendar now = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm a");
        sdf.setTimeZone(timeZone);
        // The name and offset reflect the daylight state at the moment of filling, and infos
        // cached by getSupportedTimeZoneId keep that state.
        if (timeZone.inDaylightTime(now.getTime())) {
            zoneInfo.setDisplayName(timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH));
        } else {
            zoneInfo.setDisplayName(timeZone.getDisplayName(Locale.ENGLISH));
        }
        long offset = timeZone.getRawOffset();
        // Hours and minutes are taken from the raw offset with their sign kept, then printed as
        // absolute values after the sign of the whole offset. Example: raw -3:30 gives hours -3
        // and minutes -30. In daylight time the hours become -2 and the offset -2:30, giving
        // "GMT-02:30". A raw +5:30 without daylight time gives "GMT+05:30".
        int hoursInMilis = (int) (offset / (1000 * 60 * 60));
        int minutesInMilis = (int) (offset % (1000 * 60 * 60) / (1000 * 60));
        if (timeZone.inDaylightTime(now.getTime())) {
            hoursInMilis += 1;
            offset += 3600000L;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("GMT");
        sb.append(offset >= 0 ? "+" : "-");
        sb.append(String.format("%1$02d", Math.abs(hoursInMilis)));
        sb.append(":");
        sb.append(String.format("%1$02d", Math.abs(minutesInMilis)));
        zoneInfo.setOffsetString(sb.toString());
    }
}
