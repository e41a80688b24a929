package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * H1 Meetings from the launcher on the phone stand-in: alice signs in, Meetings -> + ->
 * Voice Meet, with the org paid.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {

    @Rule
    public PaidHome paid = new PaidHome();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Alice signs in and starts a voice meet from the Meetings tab. */
    static void startVoiceMeet(Device device) throws Exception {
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        voiceMeet(device);
    }

    /** The signed-in user starts a voice meet from the Meetings tab: its screen opens. */
    static void voiceMeet(Device device) throws Exception {
        device.tap("Meetings");
        device.tap("menu_calendar_plus");
        device.tap("Voice Meet");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
    }

    /**
     * The host ends the meet from its screen (its state outlives the test's app), giving these
     * answers to what End then asks.
     */
    public static void endMeet(Device device, String... answers) throws Exception {
        device.tap("btn_end_meet");
        device.tap("android:button1");
        for (String answer : answers) {
            device.tap(answer);
        }
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /**
     * H1 (and C5, the Meetings plus's Voice Meet): an instant meet is named after its host's first name; once ended,
     * Meetings lists it.
     */
    @Test
    public void anInstantMeetIsNamedAfterItsHost() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            assertEquals("Alice's Meet", LiveMeetManager.getInstance().getMeetTitle());
            // H9: the host records it a while
            device.tap("btn_more");
            device.tap("Start Record");
            device.tap("btn_more");
            device.tap("Stop record");
            endMeet(device);
            // the ended meet's screen goes back to the Meetings tab it was started from
            assertTrue(device.screen(), device.screen().contains("menu_calendar_plus"));
            // MeetService stops itself with the meet: its notification goes
            NotificationManager notifications = (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(0, Shadows.shadowOf(notifications).size());
            // the tab lists the ended meet; its card opens
            assertTrue(device.screen(), device.screen().contains("tv_meet_topic AppCompatTextView \"Alice's Meet\""));
            device.tap("Alice's Meet");
            assertTrue(device.screen(), device.screen().contains("tv_meet_title AppCompatTextView \"Alice's Meet\""));
            // H9: its card lists its recording
            assertTrue(device.screen(), device.screen().contains("tv_record_info AppCompatTextView \"Alice's Meet"));
        }
    }

    /** C5: the Meetings plus's Video Meet starts no meet while the user refuses the camera, and starts once allowed. */
    @Test
    public void anInstantVideoMeetStartsOnceTheCameraIsAllowed() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.tap("Meetings");
            device.tap("menu_calendar_plus");
            Device.refuse(Manifest.permission.CAMERA);
            device.tap("Video Meet");
            assertFalse(device.screen(), LiveMeetManager.isMeetInProgress() || device.top() instanceof LiveMeetActivity);

            device.tap("menu_calendar_plus");
            device.tap("Video Meet");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            // the host's own start names no one as presenting
            assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("is presenting now"));
            // the camera's video fills the screen: a tap on it brings back the controls
            View video = device.top().findViewById(R.id.video_container);
            PagesRule.drag(video, video.getWidth() / 2f, video.getHeight() / 2f, video.getWidth() / 2f, video.getHeight() / 2f);
            endMeet(device);
        }
    }

    /** H4: a photo the host sends in the meet's chat has its download button, whose tap opens the photo's link. */
    @Test
    public void theHostDownloadsAPhotoSharedInTheMeetChat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            device.tap("btn_foot_chat");
            device.tap("iv_addbutton");
            device.tap("Files");
            File photo = folder.newFile("photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            device.pickFile(photo);
            device.tap("iv_download");
            Intent view = device.elsewhere().get(device.elsewhere().size() - 1);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().startsWith("https://belrazo.localhost:8443/"));
            endMeet(device, "Don't save");
        }
    }

    /**
     * H2: Copy Meet Link copies the meet's link, SMS Meet Link hands it to the messages app; the header's meet id opens
     * the details; End ends it.
     */
    @Test
    public void theMeetScreenCopiesItsLinkOpensItsInfoAndEnds() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            String meetId = LiveMeetManager.getInstance().getMeetId();
            device.tap("btn_more");
            device.tap("Copy Meet Link");
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("https://belrazo.localhost:8443/" + meetId,
                    String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
            device.tap("btn_more");
            device.tap("SMS Meet Link");
            Intent sms = device.elsewhere().get(device.elsewhere().size() - 1);
            assertEquals("com.example.messages", sms.getComponent().getPackageName());
            assertEquals("https://belrazo.localhost:8443/" + meetId, sms.getStringExtra(Intent.EXTRA_TEXT));

            device.tap(meetId);
            assertTrue(device.screen(), device.top().getIntent().getStringExtra("primary_fragment_clazz")
                    .equals(MeetDetailFragment.class.getName()));
            device.back();
            endMeet(device);
        }
    }

    /** H2: Back from the meet screen leaves the meet running; home shows the way back to it; Leave ends it. */
    @Test
    public void backFromTheMeetShowsTheWayBackToIt() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            device.back();
            assertFalse(device.screen(), device.top() instanceof LiveMeetActivity);
            device.tap("Meet In Progress");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            endMeet(device);
        }
    }

    /** H12: the host signs out during her meet: it ends with her (no notification stays); the next user starts one. */
    @Test
    public void aSignOutDuringTheMeetEndsIt() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            device.back();
            device.tap("Account");
            device.tap("profile_logout");
            device.tap("Log Out");
            assertEquals(0, Shadows.shadowOf((NotificationManager) device.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).size());
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            voiceMeet(device);
            endMeet(device);
        }
    }

    /**
     * H3 / H12: the host (bob: the Sharing button is for chat-in-header users) shares the screen:
     * the phone asks for consent, Cancel shares nothing, Start now shares it in the meet (through
     * ScreenShareService); back in the meet (its pause panel), Sharing -> Stop Sharing stops it.
     */
    @Test
    public void theHostSharesTheScreenAfterConsentAndStops() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            voiceMeet(device);
            device.tap("btn_sharing");
            device.tap("Share Screen");
            device.tap("Cancel");
            assertFalse(LiveMeetManager.getInstance().isScreenSharingStarted());

            device.tap("btn_sharing");
            device.tap("Share Screen");
            device.tap("Start now");
            assertTrue(device.screen(), LiveMeetManager.getInstance().isScreenSharingStarted());
            device.tap("Meet In Progress");
            // back on the meet screen the presenter of the screen share gets its pause panel
            assertTrue(device.screen(), device.screen().contains("Screen sharing paused"));
            device.tap("btn_sharing");
            device.tap("Stop Sharing");
            assertFalse(device.screen(), LiveMeetManager.getInstance().isScreenSharingStarted());
            // the meet's participants again, not the pause panel
            assertFalse(device.screen(), device.screen().contains("Screen sharing paused"));
            assertTrue(device.screen(), device.screen().contains("Bob Builder (Me)"));
            endMeet(device);
        }
    }

    /** The meet's roster of that name, or null. */
    private static RosterParticipant roster(String name) {
        for (MeetingParticipant p : LiveMeetManager.getInstance().getParticipants()) {
            if (name.equals(((RosterParticipant) p).getName())) {
                return (RosterParticipant) p;
            }
        }
        return null;
    }

    /**
     * H8: two guests knock on alice's meet: one dialog names both; a tap on it takes them one by one:
     * Approve lets Bob in, Deny keeps Carol out.
     */
    @Test
    public void theHostLetsAKnockingGuestInOrKeepsThemOut() throws Exception {
        try (Device device = Device.boot(System.out)) {
            startVoiceMeet(device);
            String meetId = LiveMeetManager.getInstance().getMeetId();
            MxBinderSdkCoreWrapper.peerKnocks(meetId, "user-2", "Bob Builder");
            device.clock(0);
            MxBinderSdkCoreWrapper.peerKnocks(meetId, "user-3", "Carol Client");
            device.clock(0);
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
            // the meet's participants come in its own order (not the knocks'), which the tap then follows
            boolean bobFirst = device.screen().contains("Bob Builder and Carol Client want to join your meet");
            assertTrue(device.screen(), bobFirst
                    || device.screen().contains("Carol Client and Bob Builder want to join your meet"));
            device.tap("bottom");
            for (String guest : bobFirst ? new String[]{"Bob Builder", "Carol Client"}
                    : new String[]{"Carol Client", "Bob Builder"}) {
                assertTrue(device.screen(), device.screen().contains(guest + " is waiting to join your meet"));
                device.tap(guest.startsWith("Bob") ? "btn_approve" : "btn_deny");
            }
            assertEquals(RosterParticipant.InviteState.JOINED, roster("Bob Builder").getInviteState());
            assertFalse(roster("Bob Builder").getWaitingRoomStatus().isWaiting());
            assertEquals(null, roster("Carol Client"));
            endMeet(device);
        }
    }

    /**
     * B7: the server ends bob's meet while he shares a whiteboard: he is offered to save the meet's
     * files, saves them into his chat with Alice (a folder of the meet there), and the meet ends.
     */
    @Test
    public void theMeetsEndOffersToSaveItsFilesIntoAChat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            device.tap("menu_timeline_plus");
            device.tap("New conversation");
            device.tap("Alice");
            // the share tip's bubble is open: Back closes it, then the chat
            device.back();
            device.back();
            voiceMeet(device);
            device.tap("btn_sharing");
            device.tap("Share Pages");
            device.tap("Whiteboard");

            MxBinderSdkCoreWrapper.serverEndsMeet(LiveMeetManager.getInstance().getMeetId());
            device.clock(0);
            assertTrue(device.screen(), device.screen().contains("\"Save Files\"")
                    && device.screen().contains("Save meeting files"));
            device.tap("android:button1");
            device.tap("Alice Admin");
            device.tap("Save");
            device.clock(1000);
            assertFalse(device.screen(), LiveMeetManager.isMeetInProgress() || device.top() instanceof LiveMeetActivity);
            device.tap("Conversations");
            device.tap("Alice Admin");
            device.tap("Files");
            assertTrue(device.screen(), device.screen().contains("Bob's Meet"));
        }
    }
}
