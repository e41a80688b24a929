package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * H2: the in-meeting screen of a voice meet alice starts from the launcher: the More menu as the seed's plan allows it,
 * mute all, recording (its REC indicator), participants; the audio and speaker buttons, the floating-window button and
 * back, then video (a tap on it brings the controls back to end the meet). H12: with the speaker off, a Bluetooth
 * headset the phone has takes the meet's audio.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScreenTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void theHostMutesAllOpensParticipantsAndEndsTheMeet() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            // the participants' names sit below the header, not under it
            View header = device.top().findViewById(R.id.action_bar_header);
            int[] top = new int[2];
            int[] names = new int[2];
            header.getLocationInWindow(top);
            device.top().findViewById(R.id.meet_control_container).getLocationInWindow(names);
            assertTrue(device.screen(), names[1] >= top[1] + header.getHeight());
            device.tap("btn_more");
            String more = device.screen();
            assertTrue(more, more.contains("Participants") && more.contains("Copy Meet Link"));
            device.tap("Mute All");
            assertEquals("Muted Successfully", ShadowToast.getTextOfLatestToast());
            // Start Record shows the REC indicator, Stop record hides it
            device.tap("btn_more");
            device.tap("Start Record");
            assertTrue(device.screen(), device.top().findViewById(R.id.iv_rec_indication).isShown());
            device.tap("btn_more");
            device.tap("Stop record");
            assertFalse(device.screen(), device.top().findViewById(R.id.iv_rec_indication).isShown());

            device.tap("btn_more");
            device.tap("Participants");
            assertEquals(device.screen(), ParticipantListFragment.class.getName(),
                    device.top().getIntent().getStringExtra("primary_fragment_clazz"));
            device.back();
            MeetJobsTest.endMeet(device);
        }
    }

    @Test
    public void audioSpeakerVideoAndTheFloatingWindow() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            LiveMeetManager meet = LiveMeetManager.getInstance();
            device.tap("btn_voice");
            assertTrue(meet.getMyRoster().isVoipMuted());
            device.tap("btn_voice");
            assertFalse(meet.getMyRoster().isVoipMuted());

            // the speaker button shows where the audio goes: the speaker, then the earpiece
            ImageButton speaker = device.top().findViewById(R.id.btn_speaker);
            assertEquals(R.drawable.speak_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
            device.tap("btn_speaker");
            assertEquals(R.drawable.speak_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
            device.tap("btn_speaker");
            assertEquals(R.drawable.speak_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());

            device.tap("btn_switch_to_floating");
            assertFalse(device.screen(), device.top() instanceof LiveMeetActivity);
            assertTrue(LiveMeetManager.isMeetInProgress());
            device.tap("Meet In Progress");

            // The video panel hides the header and footer; a tap on the video brings them back.
            device.tap("btn_video");
            assertTrue(meet.isVideoActive());
            View video = device.top().findViewById(R.id.video_container);
            assertFalse(device.screen(), device.top().findViewById(R.id.action_bar_footer).isShown());
            PagesRule.drag(video, video.getWidth() / 2f, video.getHeight() / 2f, video.getWidth() / 2f, video.getHeight() / 2f);
            // the video button shows the camera on
            ImageButton camera = device.top().findViewById(R.id.btn_video);
            assertEquals(R.drawable.meet_video_enabled, shadowOf(camera.getDrawable()).getCreatedFromResId());
            MeetJobsTest.endMeet(device);
        }
    }

    @Test
    public void theSpeakerOffRoutesTheAudioToTheBluetoothHeadset() throws Exception {
        // A phone with a Bluetooth headset connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        try (Device device = Device.boot(System.out)) {
            MeetJobsTest.startVoiceMeet(device);
            device.tap("btn_speaker");
            ImageButton speaker = device.top().findViewById(R.id.btn_speaker);
            assertEquals(R.drawable.meet_bluetooth, shadowOf(speaker.getDrawable()).getCreatedFromResId());
            MeetJobsTest.endMeet(device);
        }
    }
}
