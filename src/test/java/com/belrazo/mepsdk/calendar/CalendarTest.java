package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepwl.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * C4 on the phone stand-in: the Meetings tab lists the user's meet of tomorrow under tomorrow's date
 * header (today's reads no meetings), marks its day in the day strip, and the row's Start starts it
 * and opens the live meet (one started on another device reads Join); today's placeholder comes and goes as meets
 * are scheduled while the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** Alice signs in and schedules "Standup" from then for an hour; the app then ends. */
    private static List<Object> standup(Calendar start) throws Exception {
        List<Object> created = HomeSession.results();
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            new MeetInteractorImpl().createItemWithId("Standup", start.getTimeInMillis(),
                    start.getTimeInMillis() + 3600000L, TimeZone.getDefault().getID(), null, null, false, null,
                    HomeSession.<UserBinder>into(created));
        }
        return created;
    }

    @Test
    public void aScheduledMeetIsListedOnItsDayAndStartsFromItsRow() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        List<Object> created = standup(tomorrow);
        // the app started again (she scheduled it elsewhere)
        try (Device device = Device.boot(System.out)) {
            device.tap("Meetings");

            String screen = device.screen();
            assertTrue(screen, created.get(0) instanceof UserBinder && screen.contains("tv_meet_topic AppCompatTextView \"Standup\""));
            // today's header (no meets) over tomorrow's, and tomorrow's over its meet
            int today = screen.indexOf("tv_info AppCompatTextView \"No meetings\"");
            assertTrue(screen, screen.contains("tv_date AppCompatTextView \"Today "));
            int later = screen.indexOf("tv_date AppCompatTextView \""
                    + new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(tomorrow.getTime()) + "\"");
            assertTrue(screen, today > 0 && today < later && later
                    < screen.indexOf("tv_meet_topic AppCompatTextView \"Standup\""));
            RecyclerView days = device.top().findViewById(R.id.calendar_days);
            String day = String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH));
            int marked = 0;
            for (int i = 0; i < days.getChildCount(); i++) {
                View cell = days.getChildAt(i);
                if (cell.findViewById(R.id.iv_event_indicator).getVisibility() == View.VISIBLE) {
                    marked++;
                    assertEquals(day, ((TextView) cell.findViewById(R.id.tv_day_number)).getText().toString());
                }
            }
            assertEquals(1, marked);

            device.tap("btn_action");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            assertTrue(LiveMeetManager.isMeetInProgress());
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        } finally {
            MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        }
    }

    /**
     * A meet of hers started on her other device: the open Meetings tab's row turns from Start to Join, and no
     * longer reads Join once the server ends the meet.
     */
    @Test
    public void aMeetStartedElsewhereReadsJoinUntilTheServerEndsIt() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        List<Object> created = standup(tomorrow);
        // the app started again (she scheduled it elsewhere)
        try (Device device = Device.boot(System.out)) {
            device.tap("Meetings");
            assertTrue(device.screen(), device.screen().contains("btn_action AppCompatButton \"Start\""));

            MxBinderSdkCoreWrapper.peerStartsMeet(((UserBinder) created.get(0)).getMeetSessionKey());
            device.clock(2000);
            assertTrue(device.screen(), device.screen().contains("btn_action AppCompatButton \"Join\""));
            MxBinderSdkCoreWrapper.serverEndsMeet(((UserBinder) created.get(0)).getMeetSessionKey());
            device.clock(2000);
            String screen = device.screen();
            assertTrue(screen, screen.contains("tv_meet_topic AppCompatTextView \"Standup\"")
                    && !screen.contains("\"Join\""));
        } finally {
            MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        }
    }

    /** A meet scheduled while Meetings shows: today's placeholder row comes and goes with today's meets. */
    @Test
    public void todaysPlaceholderFollowsMeetsScheduledWhileTheListShows() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.tap("Meetings");
            Calendar midnight = Calendar.getInstance();
            midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
                    midnight.get(Calendar.DATE) + 1, 0, 0, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long start = System.currentTimeMillis() + 86400000L;
            for (String topic : new String[] {"Later", "Today"}) {
                new MeetInteractorImpl().createItemWithId(topic, start, start + 3600000L,
                        TimeZone.getDefault().getID(), null, null, false, null, null);
                device.clock(2000);
                assertEquals(device.screen(), topic.equals("Later"), device.screen().contains("\"No meetings\""));
                // halfway to midnight: later today at any hour
                start = (System.currentTimeMillis() + midnight.getTimeInMillis()) / 2;
            }
        } finally {
            MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        }
    }
}
