package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * H2: the in-meeting screen of a meet alice started: the More menu as the seed's plan allows it
 * (no recording: allow_meet_recording is off), copy link, mute all, participants, then End; and
 * the audio, speaker and video buttons, the meet info and the floating-window button.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScreenTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private String meetId;
    private ActivityController<LiveMeetActivity> screen;

    @Before
    public void openTheMeetScreen() {
        // A phone: the speaker can be switched off (a device without telephony keeps it on).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        meets.signIn("alice@example.com", "alice-pass");
        meetId = meets.startMeet("Weekly sync");
        screen = Robolectric.buildActivity(LiveMeetActivity.class,
                LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 2)).setup();
        MeetScreens.idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.MX_RootView) instanceof MeetFragment);
    }

    @After
    public void closeTheMeetScreen() {
        screen.pause().stop().destroy();
    }

    private AlertDialog openMore() {
        screen.get().findViewById(R.id.btn_more).performClick();
        MeetScreens.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(String.valueOf(adapter.getItem(i)));
        }
        return texts;
    }

    private static void pick(AlertDialog dialog, String text) {
        int at = items(dialog).indexOf(text);
        assertTrue(text + " in " + items(dialog), at >= 0);
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        MeetScreens.idle();
    }

    @Test
    public void theHostCopiesTheLinkMutesAllOpensParticipantsAndEndsTheMeet() {
        List<String> more = items(openMore());
        assertTrue(more.toString(), more.contains("Participants"));
        assertTrue(more.contains("Mute All"));
        assertTrue(more.contains("Copy Meet Link"));
        assertFalse(more.contains("Start Record"));

        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Copy Meet Link");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String link = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(link, link.contains(meetId));
        assertEquals("Copied Successfully", ShadowToast.getTextOfLatestToast());

        pick(openMore(), "Mute All");
        assertEquals("Muted Successfully", ShadowToast.getTextOfLatestToast());

        pick(openMore(), "Participants");
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ParticipantListFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));

        screen.get().findViewById(R.id.btn_end_meet).performClick();
        MeetScreens.idle();
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetScreens.idle();
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void audioSpeakerVideoInfoAndTheFloatingWindow() {
        LiveMeetActivity activity = screen.get();
        assertFalse(LiveMeetManager.getInstance().getMyRoster().isVoipMuted());
        activity.findViewById(R.id.btn_voice).performClick();
        MeetScreens.idle();
        assertTrue(LiveMeetManager.getInstance().getMyRoster().isVoipMuted());
        activity.findViewById(R.id.btn_voice).performClick();
        MeetScreens.idle();
        assertFalse(LiveMeetManager.getInstance().getMyRoster().isVoipMuted());

        boolean speaker = LiveMeetManager.getInstance().getAudioRouter().isSpeakerOn();
        activity.findViewById(R.id.btn_speaker).performClick();
        MeetScreens.idle();
        assertEquals(!speaker, LiveMeetManager.getInstance().getAudioRouter().isSpeakerOn());

        assertFalse(LiveMeetManager.getInstance().isVideoActive());
        // A phone with a back and a front camera, the camera permission granted.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_video).performClick();
        MeetScreens.idle();
        assertTrue(LiveMeetManager.getInstance().isVideoActive());

        activity.findViewById(R.id.tv_call_id).performClick();
        MeetScreens.idle();
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MeetDetailFragment.class.getName(), info.getStringExtra("primary_fragment_clazz"));

        activity.findViewById(R.id.btn_switch_to_floating).performClick();
        MeetScreens.idle();
        assertTrue(activity.isFinishing());
        assertTrue(LiveMeetManager.isMeetInProgress());
    }
}
