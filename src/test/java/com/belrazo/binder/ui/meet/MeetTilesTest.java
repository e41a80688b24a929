package com.belrazo.binder.ui.meet;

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
 * H5: the meet screen's participant tiles follow who is in the meet, from the launcher (Meetings
 * -> + -> Voice Meet): the host's and a joined peer's tile read as in the meet, not "Invited".
 */
@RunWith(RobolectricTestRunner.class)
public class MeetTilesTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void theTilesShowWhoJoinsAndDropWhoLeaves() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            String meetId = LiveMeetManager.getInstance().getMeetId();
            MxBinderSdkCoreWrapper.peerJoinsMeet(meetId, "user-2", "Bob Builder");
            device.clock(0);
            String screen = device.screen();
            assertTrue(screen, screen.contains("\"Alice Admin (Me)\"") && screen.contains("\"Bob Builder\""));
            assertFalse(screen, screen.contains("\"Invited\""));

            MxBinderSdkCoreWrapper.peerLeavesMeet(meetId, "user-2");
            device.clock(0);
            screen = device.screen();
            assertFalse(screen, screen.contains("\"Bob Builder\""));
            MeetJobsTest.endMeet(device);
        }
    }
}
