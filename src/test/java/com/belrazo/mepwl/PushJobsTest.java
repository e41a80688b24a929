package com.belrazo.mepwl;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes (A14-A16) on the phone stand-in, for a signed-in user: the token the app registers, a
 * push shown as a notification, and the notification's tap; a call's heads-up and its Accept.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Rule
    public PaidHome paid = new PaidHome();

    /** A14: signed in, the device's push token is registered for the user; logged out, it is given up. */
    @Test
    public void signInRegistersThePushTokenAndLogOutGivesItUp() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
            assertEquals(token, MxBinderSdkCoreWrapper.deviceToken("user-1"));
            device.tap("Account");
            device.tap("profile_logout");
            device.tap("android:button1");
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
            assertNotEquals(token, FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
        }
    }

    /** A15 + A16: a message push is shown as a notification, and its tap opens the chat. */
    @Test
    public void messagePushIsShownAndOpensItsChat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.push("board_id=board-3 user_id=user-1 feed_sequence=1 arg1=Carol \"body=See you at ten\"");
            String screen = device.screen();
            assertTrue(screen, screen.contains("notification: Carol | See you at ten"));
            device.notification("See you at ten");
            assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        }
    }

    /** F15 + E2: a message to a chat left open behind Home keeps its notification, whose tap opens the chat. */
    @Test
    public void messageToAChatLeftOpenInTheBackgroundKeepsItsNotification() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String[] texts = new String[40];
            java.util.Arrays.fill(texts, "earlier");
            UserBinder chat = ChatScreen.chat("Launch", texts);
            ChatScreen.inviteBob(chat);
            device.tap("Launch");
            device.home();
            String board = chat.getBoardId();
            device.push("board_id=" + board + " user_id=user-1 gcm.notification.title=Bob gcm.notification.body=Lunch?"
                    + " gcm.notification.tag=" + board + "_" + System.currentTimeMillis());
            MxBinderSdkCoreWrapper.peerSends(board, "user-2", "Lunch?");
            device.clock(0);
            device.notification("Lunch?");
            assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        }
    }

    /** A15: a call push rings as a heads-up notification; its Accept joins the meet. */
    @Test
    public void callPushIsAcceptedFromTheHeadsUp() throws Exception {
        try (Device device = Device.boot(System.out)) {
            // the user allowed the microphone and camera before
            shadowOf(device.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String meetKey = MeetLinkJobsTest.runningMeet();
            device.push("action_loc_key=MIA session_key=" + meetKey + " user_id=user-1 title=Bob \"body=Bob is calling\"");
            NotificationManager nm = (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification call = nm.getActiveNotifications()[0].getNotification();
            assertEquals("Accept", call.actions[0].title.toString());
            call.actions[0].actionIntent.send();
            device.clock(0);
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
        }
    }

    /** A15: a tap on a call's heads-up (it has only a full-screen intent) opens the ring screen. */
    @Test
    public void callHeadsUpTapOpensTheRingScreen() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String meetKey = MeetLinkJobsTest.runningMeet();
            device.push("action_loc_key=MIA session_key=" + meetKey
                    + " user_id=user-1 title=Bob \"body=Bob is calling\"");
            device.notification("Bob is calling");
            assertTrue(device.screen(), device.top() instanceof MultiMeetRingActivity);
        }
    }

    /** A14 + A15: a call rings and the app logs the user out (unlink): the call's normal notification, due 30 s after its heads-up, never comes. */
    @Test
    public void unlinkWhileACallRingsLeavesNoMissedCallNotification() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String meetKey = MeetLinkJobsTest.runningMeet();
            device.push("action_loc_key=MIA session_key=" + meetKey + " user_id=user-1 title=Bob \"body=Bob is calling\"");
            MEPClient.unlink(null);
            NotificationManager nm = (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            device.clock(31_000);
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
            for (StatusBarNotification posted : nm.getActiveNotifications()) {
                assertNull(device.screen(), posted.getNotification().contentIntent);
            }
        }
    }
}
