package com.belrazo.binder.ui.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * H7: a 1:1 audio call from the launcher: Contacts -> Bob -> Call rings until Bob joins (through
 * the backend stand-in), is connected while both are in, and ends when hung up.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void callsBobRingsUntilHeJoinsAndEndsOnHangUp() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.tap("Contacts");
            device.tap("Bob");
            device.tap("profile_detail_misc_call");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof LiveMeetActivity && screen.contains("\"Connecting\""));

            MxBinderSdkCoreWrapper.peerJoinsMeet(LiveMeetManager.getInstance().getMeetId(), "user-2", "Bob Builder");
            device.clock(0);
            screen = device.screen();
            assertTrue(screen, screen.contains("tv_duration") && !screen.contains("offline"));

            device.tap("btn_end_meet");
            assertFalse(LiveMeetManager.isMeetInProgress());
        }
    }
}
