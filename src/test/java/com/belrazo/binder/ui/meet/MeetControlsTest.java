package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * H2, the meet screen's More menu past MeetScreenTest's: alice leaves the meet's audio and joins it
 * again from the voice button, then ends the meet; her Mic reads live in a voice meet (its audio allowed), muted
 * after a tap and live after the next; she locks the meet's access (its boards allow locking: is_lock_enabled) and
 * unlocks it. (Invite is offered in a call.)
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
            device.tap("Mic");
            assertTrue(meet.getMyRoster().isInVoipChannel());
            MeetJobsTest.endMeet(device);
        }
    }

    @Test
    public void theMicReadsLiveInAVoiceMeet() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            ImageButton mic = device.top().findViewById(R.id.btn_voice);
            assertEquals(R.drawable.liveshare_audio_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
            device.tap("Mic");
            assertEquals(R.drawable.liveshare_audio_muted, shadowOf(mic.getDrawable()).getCreatedFromResId());
            device.tap("Mic");
            assertEquals(R.drawable.liveshare_audio_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
            MeetJobsTest.endMeet(device);
        }
    }

    @Test
    public void theHostLocksAndUnlocksTheMeet() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            device.tap("btn_more");
            device.tap("Lock meet access");
            assertTrue(device.screen(), device.top().findViewById(R.id.iv_lock_indication).isShown());
            device.tap("btn_more");
            device.tap("UnLock meet access");
            assertFalse(device.screen(), device.top().findViewById(R.id.iv_lock_indication).isShown());
            MeetJobsTest.endMeet(device);
        }
    }
}
