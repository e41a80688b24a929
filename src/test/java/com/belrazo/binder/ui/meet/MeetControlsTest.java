package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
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

    @Rule
    public PaidHome paid = new PaidHome();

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
