package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * C5: Call Now from the meetings tab's "+": the meet is named after the caller; Bob picked with
 * Invite Attendees is called when Start starts the meet (the instant video meet of the home
 * screen: MeetJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void callFromTheMeetingsPlusCallsTheAttendeeInvitedThere() throws Exception {
        Device device = home.device;
        device.tap("Meetings");
        device.tap("menu_calendar_plus");
        device.tap("Call");
        EditText title = device.top().findViewById(R.id.et_meet_number);
        assertEquals("Alice's Meet", title.getText().toString());
        // the title takes words: the keyboard is a text one, not the phone's dial pad
        assertEquals(InputType.TYPE_CLASS_TEXT, title.getInputType() & InputType.TYPE_MASK_CLASS);
        device.tap("Invite Attendees");
        device.tap("Bob");
        device.tap("btn_invite_send");
        device.tap("btn_right_text");
        String screen = device.screen();
        assertTrue(screen, LiveMeetManager.isMeetInProgress() && device.top() instanceof LiveMeetActivity
                && screen.contains("tv_callee_name AppCompatTextView \"Bob Builder\""));
        device.tap("btn_end_meet");
    }
}
