package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * H5: the meet screen's participant tiles follow who is in the meet, from the launcher (Meetings
 * -> + -> Voice Meet): the host's and a joined peer's tile read as in the meet, not "Invited"; the
 * host's screen names whoever becomes presenter, and the tiles whoever becomes host.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetTilesTest {

    @Rule
    public PaidHome paid = new PaidHome();

    @Test
    public void theTilesShowWhoJoinsAndDropWhoLeaves() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            String meetId = LiveMeetManager.getInstance().getMeetId();
            String bob = MxBinderSdkCoreWrapper.peerJoinsMeet(meetId, "user-2", "Bob Builder");
            device.clock(0);
            String screen = device.screen();
            assertTrue(screen, screen.contains("\"Alice Admin (Me)\"") && screen.contains("\"Bob Builder\""));
            assertFalse(screen, screen.contains("\"Invited\""));
            // Bob takes the presenting, then hands it back: Alice's screen names each presenter
            MxBinderSdkCoreWrapper.peerSetsPresenter(meetId, bob);
            device.clock(0);
            assertEquals("Bob Builder is presenting now", ShadowToast.getTextOfLatestToast());
            MxBinderSdkCoreWrapper.peerSetsPresenter(meetId, LiveMeetManager.getInstance().getMyRoster().getId());
            device.clock(0);
            assertEquals("Alice Admin is presenting now", ShadowToast.getTextOfLatestToast());
            // Alice hands the host role to Bob, who hands it back: the tiles name each host at once
            MxBinderSdkCoreWrapper.peerSetsHost(meetId, bob);
            device.clock(0);
            screen = device.screen();
            assertTrue(screen, screen.matches("(?s).*\"Bob Builder\"\\s+tv_subtitle \\w+ \"Host\".*"));
            MxBinderSdkCoreWrapper.peerSetsHost(meetId, LiveMeetManager.getInstance().getMyRoster().getId());
            device.clock(0);
            screen = device.screen();
            assertTrue(screen, screen.matches("(?s).*Admin \\(Me\\)\"\\s+tv_subtitle \\w+ \"Host, Presenter\".*"));

            MxBinderSdkCoreWrapper.peerLeavesMeet(meetId, "user-2");
            device.clock(0);
            screen = device.screen();
            assertFalse(screen, screen.contains("\"Bob Builder\""));
            MeetJobsTest.endMeet(device);
        }
    }
}
