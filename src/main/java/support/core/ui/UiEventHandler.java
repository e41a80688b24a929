/*
 * getProvider always returns the one anonymous Provider held in a field. toRepeatEntity parses
 * text with the rfc-2445 RRule class and copies frequency, interval, days and UNTIL into the
 * entity; toRrule builds an RRule from those entity fields and prints it. Both directions use UTC
 * for the end date, so a day written by one is read back as the same day by the other.
 */
package support.core.ui;

import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The app's calendar-event handler: its provider turns a meet's recurrence rule (RFC 2445 RRULE,
 * with or without the "RRULE:" prefix) into the repeat picker's RepeatEntity and back.
 * RepeatEntity: freqType 0 never, 1 daily, 2 weekly, 3 monthly; selectDays are weekday names
 * (weekly) or day numbers (monthly); endType 4 never ends, 5 ends on endDate.
 */
public class UiEventHandler implements EventHandler {
    private static final String TAG = "UiEventHandler";

    private final Provider provider = new Provider() {
        @Override
        public RepeatEntity toRepeatEntity(String rrule) {
            RepeatEntity entity = new RepeatEntity();
            if (rrule == null || rrule.trim().isEmpty()) {
                // A missing or blank rule returns a fresh entity with none of its fields set here.
                return entity;
            }
            RRule rule;
            try {
                // The parser needs the property name, so "FREQ=DAILY" is parsed as
                // "RRULE:FREQ=DAILY".
                rule = new RRule(rrule.startsWith("RRULE:") ? rrule : "RRULE:" + rrule);
            } catch (ParseException e) {
                Log.w(TAG, "toRepeatEntity: bad rule {}", rrule, e);
                return entity;
            }
            Frequency freq = rule.getFreq();
            // Yearly and any other frequency map to 0, the same as no repeat.
            entity.setFreqType(freq == Frequency.DAILY ? 1 : freq == Frequency.WEEKLY ? 2 : freq == Frequency.MONTHLY ? 3 : 0);
            // Clamped so an interval of 0 or below reads as 1, every period.
            entity.setInterval(Math.max(rule.getInterval(), 1));
            List<String> days = new ArrayList<>();
            if (freq == Frequency.WEEKLY) {
                for (WeekdayNum day : rule.getByDay()) {
                    // Only the weekday is kept and the ordinal is dropped, so "BYDAY=2MO" reads as
                    // plain Monday.
                    days.add(AppUtils.getWeekdayName(day.wday.javaDayNum));
                }
            } else if (freq == Frequency.MONTHLY) {
                for (int day : rule.getByMonthDay()) {
                    days.add(String.valueOf(day));
                }
            }
            entity.setSelectDays(days);
            DateValue until = rule.getUntil();
            if (until != null) {
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // Cleared first so hour, minute and second are zero; the end date is midnight UTC
                // of the UNTIL day, and any time part of UNTIL is not kept.
                calendar.clear();
                calendar.set(until.year(), until.month() - 1, until.day());
                entity.setEndDate(calendar.getTime());
                entity.setEndType(5);
            } else {
                entity.setEndType(4);
            }
            return entity;
        }

        @Override
        public String toRrule(RepeatEntity repeat) {
            // Null means no recurrence: a null entity, a null frequency or 0 all give it.
            if (repeat == null || repeat.getFreqType() == null || repeat.getFreqType() == 0) {
                return null;
            }
            RRule rule = new RRule();
            int freqType = repeat.getFreqType();
            // Any freqType other than 1 or 2 is written as MONTHLY, not only 3.
            rule.setFreq(freqType == 1 ? Frequency.DAILY : freqType == 2 ? Frequency.WEEKLY : Frequency.MONTHLY);
            // An interval of 1 or none is left out, as 1 is the RFC default.
            if (repeat.getInterval() != null && repeat.getInterval() > 1) {
                rule.setInterval(repeat.getInterval());
            }
            List<String> days = repeat.getSelectDays() == null ? new ArrayList<String>() : repeat.getSelectDays();
            if (freqType == 2) {
                List<WeekdayNum> byDay = new ArrayList<>();
                // Walking Weekday.values() writes BYDAY in that enum's order whatever the order of
                // selectDays, and silently skips names matching no weekday; ordinal 0 means every
                // such weekday in the period.
                for (Weekday weekday : Weekday.values()) {
                    if (days.contains(AppUtils.getWeekdayName(weekday.javaDayNum))) {
                        byDay.add(new WeekdayNum(0, weekday));
                    }
                }
                rule.setByDay(byDay);
            } else if (freqType == 3) {
                int[] byMonthDay = new int[days.size()];
                for (int i = 0; i < byMonthDay.length; i++) {
                    // Each monthly day must be a decimal integer string, or NumberFormatException
                    // is thrown out of toRrule.
                    byMonthDay[i] = Integer.parseInt(days.get(i));
                }
                rule.setByMonthDay(byMonthDay);
            }
            // The date is written unless endType is exactly 4, so a date with a null endType still
            // ends the rule.
            if (repeat.getEndDate() != null && (repeat.getEndType() == null || repeat.getEndType() != 4)) {
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                calendar.setTime(repeat.getEndDate());
                rule.setUntil(new DateValueImpl(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH)));
            }
            // toIcal's output begins with "RRULE:", which is stripped so the result has the same
            // unprefixed form the other direction accepts.
            return rule.toIcal().replaceFirst("^RRULE:", "");
        }
    };

    @Override
    public Provider getProvider() {
        return provider;
    }
}
