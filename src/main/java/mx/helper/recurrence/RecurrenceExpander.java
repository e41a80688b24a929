package mx.helper.recurrence;

import com.belrazo.util.Log;
import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Expands a meet's recurrence (RFC 2445 RRULE, optional EXDATE) from its first start into the
 * start times that fall in a window, with the rfc-2445 library.
 */
public class RecurrenceExpander {
    private static final String TAG = "RecurrenceExpander";
    private static final int MAX_OCCURRENCES = 10000;

    /**
     * @param timezoneId the meet's time zone (null: the device's)
     * @param rrule      the rule, with or without "RRULE:"
     * @param exdate     excluded dates (EXDATE value), may be empty
     * @param dtStart    the first occurrence's start (ms)
     * @param begin      window start (ms, inclusive)
     * @param end        window end (ms)
     * @param inclusive  whether an occurrence exactly at end counts
     * @return the starts in the window in order; empty when the rule is missing or unreadable
     */
    public long[] getOccurrences(String timezoneId, String rrule, String exdate, long dtStart, long begin,
                                 long end, boolean inclusive) {
        if (rrule == null || rrule.trim().isEmpty()) {
            return new long[0];
        }
        TimeZone tz = timezoneId == null || timezoneId.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timezoneId);
        StringBuilder rdata = new StringBuilder(rrule.startsWith("RRULE:") ? rrule : "RRULE:" + rrule);
        if (exdate != null && !exdate.trim().isEmpty()) {
            rdata.append("\nEXDATE:").append(exdate);
        }
        Calendar local = new GregorianCalendar(tz);
        local.setTimeInMillis(dtStart);
        DateTimeValue start = new DateTimeValueImpl(local.get(Calendar.YEAR), local.get(Calendar.MONTH) + 1,
                local.get(Calendar.DAY_OF_MONTH), local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE),
                local.get(Calendar.SECOND));
        List<Long> result = new ArrayList<>();
        try {
            RecurrenceIterator it = RecurrenceIteratorFactory.createRecurrenceIterator(rdata.toString(), start, tz, true);
            Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            for (int i = 0; it.hasNext() && i < MAX_OCCURRENCES; i++) {
                DateValue value = it.next();
                utc.clear();
                if (value instanceof DateTimeValue) {
                    DateTimeValue time = (DateTimeValue) value;
                    utc.set(time.year(), time.month() - 1, time.day(), time.hour(), time.minute(), time.second());
                } else {
                    utc.set(value.year(), value.month() - 1, value.day());
                }
                long millis = utc.getTimeInMillis();
                if (millis > end || (!inclusive && millis == end)) {
                    break;
                }
                if (millis >= begin) {
                    result.add(millis);
                }
            }
        } catch (ParseException e) {
            Log.w(TAG, "getOccurrences: bad rule {}", rdata, e);
        }
        long[] occurrences = new long[result.size()];
        for (int i = 0; i < occurrences.length; i++) {
            occurrences[i] = result.get(i);
        }
        return occurrences;
    }
}
