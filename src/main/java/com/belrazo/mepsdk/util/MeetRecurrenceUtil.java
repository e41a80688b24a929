package com.belrazo.mepsdk.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import mx.helper.recurrence.RecurrenceExpander;

/**
 * MeetRecurrenceUtil, hold util method(s) related to recurring meet to reduce such code mixture in activity/fragments.
 *
 */
public class MeetRecurrenceUtil {

    /**
     * clear end day if the end day is past
     *
     * @param rrule recurring rule for the meet
     * @param info  source MeetInfo
     */
    public static void clearEndDateIfPassed(String rrule, MeetInfo info) {
        // clear end day if the end day is past
        EventHandler handler = BinderAppManager.getInstance().getEventHandler();
        // The rule is parsed, adjusted, and written back through setAccessCode.
        RepeatEntity repeat = handler.getProvider().toRepeatEntity(rrule);

        // This only applies when the meet starts after the rule's end date. The end date is then
        // removed and end type 4 is stored together with the rebuilt rule.
        if (repeat.getEndDate() != null && info.getStartTime().getTime() > repeat.getEndDate().getTime()) {
            repeat.setEndDate(null);
            repeat.setEndType(4);

            info.setAccessCode(handler.getProvider().toRrule(repeat));
        }
    }

    /**
     * get "next" day
     *
     * @return next day
     */
    public static Date getNextDay(UserBinder meet) {
        // Adds one calendar day in the device time zone and keeps the wall-clock time, so across a
        // DST change the gap is not exactly 24 hours.
        long time = meet.getScheduledStartTime();
        Date today = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTime();
    }

    /**
     * get next recurring occurrence date, search in the 31 days range
     *
     * @return next occurrence of recurring rule
     */
    public static long getNextOccurrence(UserBinder meet) {
        // Expansion always uses the original series: its timezone, rule, exdates and first start.
        // The given occurrence only sets the search window. Returns 0 when nothing falls inside
        // the window.
        final UserBinder origin = meet.getOriginalRecurrentMeet();

        Calendar calendar = Calendar.getInstance();

        // search occurrence from the end of the current one
        calendar.setTimeInMillis(meet.getScheduledEndTime() + 1);

        long begin = calendar.getTimeInMillis();

        // end at 1 month range
        calendar.add(Calendar.DATE, 31);
        long end = calendar.getTimeInMillis();

        RecurrenceExpander rrule = new RecurrenceExpander();
        long[] occurrence = rrule.getOccurrences(origin.getMeetTimezone(),
                origin.getRrule(), origin.getExdate(), origin.getScheduledStartTime(),
                begin, end, true);

        if (occurrence != null && occurrence.length > 0) {
            return occurrence[0];
        }
        return 0;
    }

    /**
     * get next recurring occurrence, search in the 31 days range
     *
     * @return next occurrence of recurring rule
     */
    public static Date getNextOccurrenceDate(UserBinder meet) {

        // search occurrence after the current one, end at 1 month range
        long timestamp = getNextOccurrence(meet);
        // 0 is the not-found value from getNextOccurrence, and it becomes null here.
        if (timestamp == 0) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return calendar.getTime();
    }

    /**
     * get end of the previous day
     *
     * @return previous day
     */
    public static Date getPreviousDayEnd(UserBinder meet) {
        // Example: a start at 10:00 on 5 May gives 23:59:59.999 on 4 May, in the device time zone.
        long time = meet.getScheduledStartTime();
        Date today = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    /**
     * get last recurring occurrence date
     *
     * @param meet source meet
     * @return last occurrence date
     */
    public static Date getLastOccurrenceDate(UserBinder meet) {
        // Example: an earlier occurrence at 09:00 on 2 May gives 23:59:59.999 on 2 May. Returns
        // null when there is no earlier occurrence.
        long timestamp = getLastOccurrence(meet);
        if (timestamp == 0) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * get last recurring occurrence
     *
     * @param meet source meet
     * @return last occurrence
     */
    public static long getLastOccurrence(UserBinder meet) {

        // The window runs from the series start to 1 ms before this occurrence, so this occurrence
        // itself is excluded and the last element is the latest earlier one. Returns 0 when
        // nothing precedes it.
        final UserBinder origin = meet.getOriginalRecurrentMeet();

        Calendar calendar = Calendar.getInstance();

        // search occurrence from the first time, end at previous of current
        calendar.setTimeInMillis(origin.getScheduledStartTime());
        long begin = calendar.getTimeInMillis();
        calendar.setTimeInMillis(meet.getScheduledStartTime() - 1);
        long end = calendar.getTimeInMillis();

        RecurrenceExpander rrule = new RecurrenceExpander();
        long[] occurrence = rrule.getOccurrences(origin.getMeetTimezone(),
                origin.getRrule(), origin.getExdate(), origin.getScheduledStartTime(),
                begin, end, true);

        if (occurrence != null && occurrence.length > 0) {
            return occurrence[occurrence.length - 1];
        }

        return 0;
    }

    /**
     * Set default select days depending on the selected start time
     *
     * @param tz     TimeZone
     * @param time   start time of the current occurrence in the RepeatEntity
     * @param repeat RepeatEntity
     */
    public static void setDefaultSelectDays(TimeZone tz, long time, RepeatEntity repeat) {
        // Computed in tz, not in the device zone, so near midnight the weekday or day of month can
        // differ from the local one.
        Calendar c = new GregorianCalendar();
        c.setTimeZone(tz);
        c.setTimeInMillis(time);
        List<String> selectDays = new ArrayList<>();
        // Frequency type 2 stores the weekday name of the start, and type 3 stores its day of
        // month (a start on the 15th gives ["15"]). Any other type leaves selectDays unchanged.
        if (repeat.getFreqType() == 2) {
            selectDays.add(AppUtils.getWeekdayName(c.get(Calendar.DAY_OF_WEEK)));
            repeat.setSelectDays(selectDays);
        } else if (repeat.getFreqType() == 3) {
            selectDays.add(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            repeat.setSelectDays(selectDays);
        }
    }

    /**
     * To verify if the Meet has been expired by end time, or (using to verify start able).
     *
     * @param meet source meet
     * @return {@code true} if there is no Meet or the Meet has ended
     */
    public static boolean isExpired(UserBinder meet) {
        if (meet == null) {
            return true;
        }

        // A meet with no scheduled start counts as expired once it has ended. Otherwise only the
        // scheduled end matters, and a current time equal to the end is still not expired.
        if (meet.getScheduledStartTime() == 0 && meet.isMeetEnded()) {
            return true;
        }

        long endTime = meet.getScheduledEndTime();

        long now = System.currentTimeMillis();
        if (now <= endTime) {
            return false;
        }

        return true;
    }

    /**
     * Check if there are any up-coming occurrences.
     *
     * @param meet Created/Selected UserBinderVO
     * @return {@code true} if the next occurrence within 1 month is on the day of the meet
     */
    public static boolean hasUpcomingOccurrence(UserBinder meet) {
        // Returns true only when the first occurrence within the next 31 days falls on the same
        // day as this meet.
        final UserBinder origin = meet.getOriginalRecurrentMeet();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long from = calendar.getTimeInMillis();

        // if the current date is in the first occurrence range, just start from
        if (from > origin.getScheduledStartTime() &&
                from < origin.getScheduledEndTime()) {
            from = origin.getScheduledStartTime();
        }

        // end at 1 month range
        calendar.add(Calendar.DATE, 31);
        long end = calendar.getTimeInMillis();

        RecurrenceExpander rrule = new RecurrenceExpander();
        long[] occurrence = rrule.getOccurrences(origin.getMeetTimezone(),
                origin.getRrule(), origin.getExdate(), origin.getScheduledStartTime(),
                from, end, true);

        if (occurrence == null || occurrence.length <= 0) {
            return false;
        }

        return RelativeDateFormatter.isSameDay(occurrence[0], meet.getScheduledStartTime());
    }

    /**
     * Check if last occurrences is started today.
     *
     * @param meet source recurring occurrence
     * @return {@code true} if the meet is the last occurrence
     */
    public static boolean isLastOccurrenceSameDay(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        final UserBinder origin;

        // Only non-recurring meets and series with an end date are screened here; an open-ended
        // rule gives false below.
        if (!meet.isRecurringMeet()) {
            return false;
        }
        origin = meet.getOriginalRecurrentMeet();
        // make sure need start next occurrence
        final String rrule = origin.getRrule();

        final RepeatEntity repeat = BinderAppManager.getInstance().getEventHandler().getProvider().toRepeatEntity(rrule);
        if (repeat.getEndDate() == null) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();

        // search occurrence from the meet start, end to the end date
        calendar.setTimeInMillis(origin.getScheduledStartTime());
        long start = calendar.getTimeInMillis();

        calendar.setTimeInMillis(repeat.getEndDate().getTime());
        long end = calendar.getTimeInMillis();

        RecurrenceExpander rrule2 = new RecurrenceExpander();
        // The window covers the whole series, from its first start to the rule's end date. The
        // last occurrence is compared by day, so any start time on that day matches.
        long[] occurrence = rrule2.getOccurrences(origin.getMeetTimezone(),
                rrule, origin.getExdate(), origin.getScheduledStartTime(),
                start, end, true);

        if (occurrence == null || occurrence.length <= 0) {
            return false;
        }

        return RelativeDateFormatter.isSameDay(occurrence[occurrence.length - 1], meet.getScheduledStartTime());
    }

    /**
     * Check if the current user can start the meet alone
     *
     * @return {@code true} if the meet is owned by the user with a single member
     */
    public static boolean isStartable(UserBinder meet) {
        // Requires a non-null meet, ownership, exactly one member and the current user's
        // permission to start meets.
        return meet != null && meet.isOwner() && meet.getTotalMembers() == 1 &&
                SessionManager.getInstance().getCurrentUser().canStartMeet();
    }

    /**
     * To verify if given Meet are for the same meet, provide consistent original.
     *
     * @param occurrence target Meet start to compare
     * @return {@code true} if the Meet is for same events occurrence
     */
    public static boolean isSameMeet(UserBinder occurrence) {
        if (occurrence == null) {
            return false;
        }

        if (!occurrence.isRecurringMeet()) {
            return false;
        }

        final UserBinder origin = occurrence.getOriginalRecurrentMeet();
        if (origin == null) {
            return false;
        }

        // Identity is checked first. Otherwise the board id and both scheduled times must all
        // equal those of the original.
        if (occurrence == origin) {
            return true;
        }

        if (!StringUtils.isEmpty(occurrence.getBoardId()) &&
                !StringUtils.isEmpty(origin.getBoardId()) &&
                occurrence.getBoardId().equals(origin.getBoardId()) &&
                occurrence.getScheduledStartTime() == origin.getScheduledStartTime() &&
                occurrence.getScheduledEndTime() == origin.getScheduledEndTime()) {
            return true;
        }

        return false;
    }

    /**
     * To verify if the recurring Meet has only one occurrence until its end date.
     *
     * @param occurrence target Meet to check
     * @return {@code true} if exactly one occurrence exists
     */
    public static boolean hasSingleOccurrence(UserBinder occurrence) {
        if (occurrence == null) {
            return false;
        }

        if (!occurrence.isRecurringMeet()) {
            return false;
        }

        final UserBinder origin = occurrence.getOriginalRecurrentMeet();

        // make sure need start next occurrence
        final String rrule = origin.getRrule();

        final RepeatEntity repeat = BinderAppManager.getInstance().getEventHandler().getProvider().toRepeatEntity(rrule);
        if (repeat.getEndDate() == null) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();

        // search occurrence from the meet start, end to the end date
        calendar.setTimeInMillis(origin.getScheduledStartTime());
        long start = calendar.getTimeInMillis();

        calendar.setTimeInMillis(repeat.getEndDate().getTime());
        long end = calendar.getTimeInMillis();

        RecurrenceExpander rrule2 = new RecurrenceExpander();
        long[] start2 = rrule2.getOccurrences(origin.getMeetTimezone(),
                rrule, origin.getExdate(), origin.getScheduledStartTime(),
                start, end, true);

        // True only when the bounded series has exactly one occurrence; an open-ended rule already
        // returned false.
        return start2 != null && start2.length == 1;
    }

    /**
     * "This and following meetings" adds nothing for the series' original occurrence (= all
     * meetings), its last one (= this meeting) or a series of one occurrence.
     */
    public static boolean shouldHideFollowingOption(UserBinder occurrence) {
        return isSameMeet(occurrence) || isLastOccurrenceSameDay(occurrence) || hasSingleOccurrence(occurrence);
    }

    /**
     * To start "Edit Meet" with a given occurrence
     *
     * @param context context
     * @param fragment host fragment
     * @param occurrence occurrence to be edited
     */
    public static void startEditMeet(Context context, Fragment fragment, UserBinder occurrence) {
        if (occurrence == null) {
            return;
        }

        // The occurrence is copied into a UserBinderVO and wrapped with Parceler so it fits into
        // the Bundle as a Parcelable.
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(occurrence);

        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
        // The result is delivered to fragment under request code 133.
        UiUtils.startFragmentForResult(context, fragment,
                133,
                ActivityNavigator.getActivityClass(8),
                MeetDetailsFragment.class.getName(),
                bundle,
                MeetDetailsFragment.TAG);
    }

    /**
     * To open "Meet details" with a given occurrence
     *
     * @param context context
     * @param occurrence occurrence to be preview
     */
    public static void openMeet(Context context, UserBinder occurrence) {
        if (occurrence == null) {
            return;
        }

        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(occurrence);

        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
        // Unlike startEditMeet, this sets arg_handler and does not wait for a result.
        bundle.putBoolean("arg_handler", true);
        UiUtils.startFragment(context,
                ActivityNavigator.getActivityClass(8),
                MeetDetailsFragment.class.getName(),
                bundle,
                MeetDetailsFragment.TAG);
    }

    // indicate client error message
    public static void showMeetError(boolean isJoinMeet) {
        MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                BinderAppManager.getLocalizedString(isJoinMeet ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }
}
