package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.TimeZoneUtil;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * H10: editing a meet alice scheduled in UTC (from another device), from the launcher: Meetings ->
 * the meet's row -> Edit meet shows it in its own time zone and takes the one picked on the time
 * zone screen; attendees invited there (Bob, Carol) are its participants once Save keeps the new
 * title and zone and closes; Auto Record turned on there is still on when the meet is edited again,
 * and Save there, once the org turns meets off, names the meet's owner to contact.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetEditTest {

    @Rule
    public PaidHome paid = new PaidHome();

    /** Alice signs in, a meet "Standup" in an hour (UTC) is scheduled, and she opens its details. */
    static void openScheduledMeet(Device device) throws Exception {
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        MeetDetailsTest.schedule("Standup", System.currentTimeMillis() + 3600000L);
        device.tap("Meetings");
        device.tap("Standup");
    }

    /** The start time opens the date picker (its font comes from the picker library's assets). */
    @Test
    public void theStartTimeOpensTheDatePicker() throws Exception {
        try (Device device = Device.boot(System.out)) {
            openScheduledMeet(device);
            device.tap("Edit meet");
            device.tap("layout_start_time");
            assertNotNull(device.top().getFragmentManager().findFragmentByTag("Datepickerdialog").getView());
        }
    }

    /** C1: Invite Attendees on the Meetings plus's Schedule meet: Bob and Carol picked show in the editor, and are invited. */
    @Test
    public void attendeesPickedForANewMeetShowInTheEditor() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            MeetDetailsTest.schedule("Standup", System.currentTimeMillis());
        }
        // H10: today, picked in the calendar (its meet's day, from midnight), gives a new meet that starts now
        try (Device device = Device.boot(System.out)) {
            device.tap("Meetings");
            device.tap(String.format("%td", System.currentTimeMillis()));
            device.tap("menu_calendar_plus");
            device.tap("Schedule meet");
            device.tap("Invite Attendees");
            assertTrue(device.screen(), device.top() instanceof InviteActivity);
            device.tap("Bob");
            device.tap("Carol");
            device.tap("btn_invite_send");
            String screen = device.screen();
            assertTrue(screen, screen.contains("\"Bob Builder\"") && screen.contains("\"Carol Client\""));
            // saved, they are the new meet's participants
            device.tap("btn_right_text");
            assertTrue(device.screen(), device.screen().contains("\"3 participants\""));
        }
    }

    /**
     * H10: a new meet opened as the phone's clock reads 23:57 (the rounding holds 23:55) starts at the next
     * five-minute mark, midnight, not before now; its Start row shows that time; its Repeat reads Never, with no End
     * Repeat row. A daily repeat's end picked on End Repeat reads its date.
     */
    @Test
    public void aNewMeetStartsAtTheNextFiveMinuteMark() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.tap("Meetings");
            device.tap("menu_calendar_plus");
            // the phone's zone is set so that its clock reads 23:57 now
            long minute = System.currentTimeMillis() / 60000;
            int offset = (int) ((1437 - minute % 1440 + 2160) % 1440 - 720);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                    Math.abs(offset) / 60, Math.abs(offset) % 60)));
            device.tap("Schedule meet");
            // it does not repeat: Repeat reads Never, and no End Repeat row shows
            String screen = device.screen();
            assertTrue(screen, screen.contains("tv_repeat AppCompatTextView \"Never\"")
                    && !screen.contains("layout_end_repeat"));
            SimpleDateFormat time = new SimpleDateFormat("h:mm");
            time.setTimeZone(TimeZone.getTimeZone(TimeZoneUtil.getDefaultTimeZoneId()));
            String start = ((TextView) device.top().findViewById(com.belrazo.common.framework.R.id.tv_start_time))
                    .getText().toString();
            assertTrue(start, start.contains(time.format(new Date((minute + 3) * 60000))));
            // a daily repeat ending on a date: End Repeat's Done brings the date back, shown without a time
            device.tap("layout_repeat");
            device.tap("title_container");
            device.tap("Daily");
            device.tap("Confirm");
            device.tap("layout_end_repeat");
            device.tap("Date");
            device.tap("Done");
            TextView endRepeat = device.top().findViewById(com.belrazo.common.framework.R.id.tv_end_repeat);
            assertTrue(device.screen(), endRepeat != null && !endRepeat.getText().toString().contains(":"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Alice signs in and schedules "Weekly sync", repeating weekly, from the Meetings tab; its card opens. */
    static void scheduleWeekly(Device device) throws Exception {
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        device.tap("Meetings");
        device.tap("menu_calendar_plus");
        device.tap("Schedule meet");
        device.type("et_meet_title", "Weekly sync");
        device.tap("layout_repeat");
        device.tap("title_container");
        device.tap("Weekly");
        device.tap("Confirm");
        device.tap("btn_right_text");
    }

    /** Whether the row's check mark is drawn as a checked row's is. */
    private static boolean drawnChecked(CheckedTextView row) {
        Drawable checked = row.getCheckMarkDrawable().getConstantState().newDrawable();
        checked.setState(new int[] {android.R.attr.state_checked});
        return checked.getCurrent().getConstantState() == row.getCheckMarkDrawable().getCurrent().getConstantState();
    }

    /**
     * H10: Delete on a weekly meet's edit screen asks which meetings, none ticked before a pick; picking All meetings
     * deletes it.
     */
    @Test
    public void aRecurringMeetsDeleteConfirmsThePickedMeetings() throws Exception {
        try (Device device = Device.boot(System.out)) {
            scheduleWeekly(device);
            device.tap("Edit meet");
            device.tap("Delete");
            assertTrue(device.screen(), device.screen().contains("CheckedTextView \"All meetings\" (unchecked)"));
            ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
            for (int i = 0; i < rows.getChildCount(); i++) {
                assertFalse(device.screen(), drawnChecked((CheckedTextView) rows.getChildAt(i)));
            }
            device.tap("All meetings");
            device.back();
            assertFalse(device.screen(), device.screen().contains("Weekly sync"));
        }
    }

    /** H10: Delete, This meeting on a weekly meet's edit screen deletes that meeting; the series keeps its repeat. */
    @Test
    public void deletingThisMeetingOfASeriesKeepsItsRepeat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            scheduleWeekly(device);
            device.tap("Edit meet");
            device.tap("Delete");
            device.tap("This meeting");
            ApiClient api = SessionManager.getApiClient();
            String me = api.getUserId();
            String rrule = null;
            long start = 0;
            for (String entry : api.getStringList(me, "", "meets")) {
                if ("Weekly sync".equals(api.getStringValue(me, entry, "meet_topic"))) {
                    rrule = api.getStringValue(me, entry, "rrule");
                    start = api.getLongValue(me, entry, "scheduled_start_time");
                }
            }
            // the series starts at its next meeting, a week on
            assertTrue(device.screen() + rrule, rrule != null && rrule.contains("WEEKLY")
                    && start > System.currentTimeMillis() + 6 * 86400000L);
        }
    }

    @Test
    public void theEditScreenShowsTheMeetsZoneAndSavesThePickedOne() throws Exception {
        try (Device device = Device.boot(System.out)) {
            openScheduledMeet(device);
            device.tap("Edit meet");
            assertEquals("UTC", ((TextView) device.top().findViewById(com.belrazo.common.framework.R.id.tv_timezone))
                    .getText().toString());

            device.type("et_meet_title", "Standup moved");
            device.tap("layout_time_zone");
            device.tap(TimeZoneUtil.createTimeZoneInfo("America/New_York").getName());
            assertEquals("America - New York", ((TextView) device.top()
                    .findViewById(com.belrazo.common.framework.R.id.tv_timezone)).getText().toString());
            device.tap("Invite Attendees");
            device.tap("Bob");
            // Carol by her number, typed
            device.type("edit_invite_search", "+12025550103");
            device.tap("invite_text");
            // and a number no user has: invited, as in a chat
            device.type("edit_invite_search", "+12025550199");
            device.tap("invite_text");
            device.tap("btn_invite_send");
            device.tap("switch_auto_record");
            device.tap("btn_right_text");
            String screen = device.screen();
            assertTrue(screen, screen.contains("Standup moved"));
            // the invitees are the meet's participants
            assertTrue(screen, screen.contains("\"4 participants\""));
            device.tap("Edit meet");
            assertTrue(device.screen(), device.screen().contains("switch_auto_record BrandingSwitch (checked)"));
            // the org turns meets off while she edits it (the app hears it): Save names the meet's owner to contact
            MxBinderSdkCoreWrapper.setOrgTag("Enable_Meet", "0");
            try {
                device.clock(1000);
                device.tap("btn_right_text");
                assertTrue(device.screen(), device.screen().contains("Contact Alice Admin."));
            } finally {
                MxBinderSdkCoreWrapper.setOrgTag("Enable_Meet", null);
            }
        }
    }
}
