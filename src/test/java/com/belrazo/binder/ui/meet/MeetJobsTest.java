package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Meetings from the launcher on the phone stand-in (issue 16): alice signs in, Meetings -> + ->
 * Voice Meet, with the org paid.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** Alice signs in and starts a voice meet from the Meetings tab: its screen opens. */
    static void startVoiceMeet(Device device) throws Exception {
        device.tap("btn_login");
        device.tap("login_continue");
        device.type("login_email", "alice@example.com");
        device.type("login_password", "alice-pass");
        device.tap("login_button");
        device.tap("Meetings");
        device.tap("menu_calendar_plus");
        device.tap("Voice Meet");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
    }

    /** The host ends the meet from its screen (its state outlives the test's app). */
    static void endMeet(Device device) throws Exception {
        device.tap("btn_end_meet");
        device.tap("android:button1");
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /** H1: an instant meet is named after its host's first name. */
    @Test
    public void anInstantMeetIsNamedAfterItsHost() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            assertEquals("Alice's Meet", LiveMeetManager.getInstance().getMeetTitle());
            endMeet(device);
        }
    }
}
