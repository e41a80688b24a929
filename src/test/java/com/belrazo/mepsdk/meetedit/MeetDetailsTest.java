package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetJobsTest;
import com.belrazo.console.Device;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * H9: the Meeting Details card of meets scheduled from another device, opened from the launcher's
 * Meetings tab: its link row shows the meet's link; Start Meet starts it and opens the meet screen;
 * End ends it; Delete, Decline and Accept.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetDetailsTest {

    @Rule
    public PaidHome paid = new PaidHome();

    public static void invite(String boardId, String userId) {
        Request invite = new Request("INVITE_BOARD_MEMBERS");
        invite.setRequestId(UUID.randomUUID().toString());
        invite.setObjectId(boardId);
        invite.addDataItem("user_ids", new org.json.JSONArray().put(userId));
        assertTrue(SessionManager.getApiClient().sendSyncRequest(invite, null).isSuccess());
    }

    /** A meet with this topic at start, scheduled (in UTC) from the user's other device; its board id. */
    static String schedule(String topic, long start) {
        Request schedule = new Request("SCHEDULE_MEET");
        schedule.setRequestId(UUID.randomUUID().toString());
        schedule.addDataItem("topic", topic);
        schedule.addDataItem("timezone", "UTC");
        schedule.addDataItem("agenda", "Plans");
        schedule.addDataItem("scheduled_start_time", start);
        schedule.addDataItem("scheduled_end_time", start + 1800000L);
        return SessionManager.getApiClient().sendSyncRequest(schedule, null).getData().getString("board_id");
    }

    @Test
    public void theHostStartsTheMeetFromItsCard() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetEditTest.openScheduledMeet(device);
            String card = device.screen();
            assertTrue(card, card.contains("tv_url_link AppCompatTextView \"https://"));
            device.tap("Start Meet");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            assertEquals("Standup", LiveMeetManager.getInstance().getMeetTitle());
            MeetJobsTest.endMeet(device);
        }
    }

    /**
     * H9: a weekly meet started from its card (before its scheduled start) and ended is listed by when it ran, not
     * under 1970: its row reads its actual start and how long it ran, not its scheduled start and end.
     */
    @Test
    public void anEndedWeeklyMeetIsListedByWhenItRan() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetEditTest.scheduleWeekly(device);
            int time = DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME;
            String before = DateUtils.formatDateTime(device.getApplication(), System.currentTimeMillis(), time);
            device.tap("Start Meet");
            MeetJobsTest.endMeet(device);
            String after = DateUtils.formatDateTime(device.getApplication(), System.currentTimeMillis(), time);
            // the ended meet goes back to its card: Back closes it
            device.back();
            device.tap("Meetings");
            String screen = device.screen();
            assertTrue(screen, screen.contains("tv_meet_topic AppCompatTextView \"Weekly sync\"")
                    && !screen.contains("1970"));
            assertTrue(screen, screen.matches("(?s).*tv_start_time \\S+ \"(" + before + "|" + after
                    + ")\"\\s+tv_end_time \\S+ \"\\d\\d:\\d\\d\"\\s+tv_meet_topic \\S+ \"Weekly sync\".*"));
        }
    }

    /**
     * Bob deletes his meet that passed unstarted (a meet still ahead offers Edit, whose screen deletes it) and
     * invites alice to three meets; alice declines one and accepts the others from their cards (the first two opened
     * from their rows under Conversations).
     */
    @Test
    public void theHostDeletesAPastMeetAndTheInviteeDeclinesAndAccepts() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            long now = System.currentTimeMillis();
            schedule("Missed sync", now - 3600000L);
            invite(schedule("Retro", now + 3600000L), "user-1");
            invite(schedule("Planning", now + 7200000L), "user-1");
            invite(schedule("Review", now + 10800000L), "user-1");
            device.tap("Meetings");
            device.tap("Missed sync");
            device.tap("btn_delete_meet");
            device.tap("android:button1");
            assertFalse(device.screen(), device.screen().contains("Missed sync"));
            device.tap("Account");
            device.tap("profile_logout");
            device.tap("Log Out");

            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            // C3: the invitation's row under Conversations opens its card
            device.tap("Retro");
            assertTrue(device.screen(), device.screen().contains("tv_meet_title AppCompatTextView \"Retro\""));
            device.tap("Decline");
            assertFalse(device.screen(), device.screen().contains("Retro"));
            // the card opened from its row shows Accept taken, as the one opened from Meetings does
            device.tap("Review");
            device.tap("Accept");
            assertFalse(device.screen(), device.screen().contains("Accept") || device.screen().contains("Decline"));
            device.back();
            device.tap("Meetings");
            device.tap("Hosted by Bob");
            device.tap("Accept");
            String card = device.screen();
            assertTrue(card, card.contains("\"Planning\"") && !card.contains("Accept") && !card.contains("Decline"));
        }
    }
}
