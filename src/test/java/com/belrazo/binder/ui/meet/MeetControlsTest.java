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
 * H2, the meet screen's More menu past MeetScreenTest's: alice leaves the meet's audio and joins it
 * again from the voice button, then ends the meet. (Lock, recording and invite are
 * not offered under the seed: its meet boards have no is_lock_enabled, its plan no
 * allow_meet_recording, and Invite is offered in a call.)
 */
@RunWith(RobolectricTestRunner.class)
public class MeetControlsTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void theHostLeavesAndRejoinsTheAudio() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            LiveMeetManager meet = LiveMeetManager.getInstance();
            assertTrue(meet.getMyRoster().isInVoipChannel());
            device.tap("btn_more");
            device.tap("Leave Audio");
            assertFalse(meet.getMyRoster().isInVoipChannel());
            device.tap("btn_voice");
            assertTrue(meet.getMyRoster().isInVoipChannel());
            MeetJobsTest.endMeet(device);
        }
    }
}
