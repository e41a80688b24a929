package com.belrazo.mepwl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.format.DateUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meet links (A12, A13) on the phone stand-in: a link opened from another app, and one the user
 * copied before starting the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetLinkJobsTest {
    private static final String SERVER = "https://belrazo.localhost:8443";

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** A12: a signed-in user opens the link of a running meet and joins it. */
    @Test
    public void meetLinkJoinsTheRunningMeet() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String meetKey = runningMeet();
            device.link(SERVER + "/meet?action=join&sessioncode=" + meetKey);
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof LiveMeetActivity && screen.contains("Alice Admin (Me)"));
            assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
            endMeet();
        }
    }

    /** H8: the link of a meet id that does not exist is refused: the user is told, and no meet starts. */
    @Test
    public void meetLinkOfAnUnknownMeetIdIsRefused() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.link(SERVER + "/meet?action=join&sessioncode=123");
            assertTrue(device.screen(), device.screen().contains("Meeting Doesn't Exist"));
            device.tap("Dismiss");
            assertFalse(device.screen(), device.top() instanceof HandleJoinMeetActivity || LiveMeetManager.isMeetInProgress());
        }
    }

    /**
     * H8: bob opens the link of alice's locked meet: he waits in the waiting room until alice (her
     * other device) lets him in, then the meet opens.
     */
    @Test
    public void aGuestOfALockedMeetWaitsUntilTheHostLetsHimIn() throws Exception {
        try (Device device = Device.boot(System.out)) {
            String meetBoard = waitInLockedMeet(device);
            Request letIn = new Request("MEET_INVITE_IN_MEET");
            letIn.addDataItem("user_ids", new JSONArray().put("user-2"));
            assertTrue(send(letIn, meetBoard));
            device.clock(0);
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof LiveMeetActivity && screen.contains("Bob Builder (Me)"));
            endMeet();
        }
    }

    /** H8: bob minimizes the waiting room; alice lets him in meanwhile: a tap on its bubble opens the meet. */
    @Test
    public void aGuestLetInWhileTheWaitingRoomIsMinimizedJoinsFromItsBubble() throws Exception {
        try (Device device = Device.boot(System.out)) {
            String meetBoard = waitInLockedMeet(device);
            device.tap("btn_right_image");
            Request letIn = new Request("MEET_INVITE_IN_MEET");
            letIn.addDataItem("user_ids", new JSONArray().put("user-2"));
            assertTrue(send(letIn, meetBoard));
            device.clock(0);
            device.tap("waiting_room_minimize_status");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            endMeet();
        }
    }

    /** H8: alice (her other device) denies bob, who waits in her locked meet: he is told, and the waiting room closes. */
    @Test
    public void aGuestTheHostDeniesIsToldAndLeavesTheWaitingRoom() throws Exception {
        try (Device device = Device.boot(System.out)) {
            String meetBoard = waitInLockedMeet(device);
            Request deny = new Request("REMOVE_ROSTER");
            deny.addDataItem("roster_id", SessionManager.getApiClient().getStringValue(meetBoard, "", "myself_roster"));
            assertTrue(send(deny, meetBoard));
            device.clock(0);
            assertTrue(device.screen(), device.screen().contains("Meet is locked"));
            device.tap("OK");
            assertFalse(device.screen(), device.screen().contains("has been notified") || LiveMeetManager.isMeetInProgress());
        }
    }

    /** Bob opens the link of a meet alice started and locked: he waits, alice's name in the waiting room; its board. */
    private static String waitInLockedMeet(Device device) throws Exception {
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        ResponseData meet = runningMeetData();
        assertTrue(send(new Request("MEET_LOCK"), meet.getString("board_id")));
        device.tap("Account");
        device.tap("profile_logout");
        device.tap("android:button1");
        AppStartTest.logIn(device, "bob@example.com", "bob-pass");
        device.link(SERVER + "/meet?action=join&sessioncode=" + meet.getString("meet_key"));
        assertTrue(device.screen(), device.screen().contains("Alice Admin has been notified"));
        return meet.getString("board_id");
    }

    /** The user ends the meet (its state outlives the test's app); the screens after it are not looked at. */
    private static void endMeet() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /**
     * A12: signed out, the link of a meet not yet started shows its details (its host and times) and that it has
     * not started; the link of a running meet (on the app's server) asks the guest's name and joins the meet under
     * it; leaving it goes back to the welcome page.
     */
    @Test
    public void meetLinkJoinsAGuest() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String meetKey = runningMeet();
            long end = System.currentTimeMillis() + 5400000L;
            Request schedule = new Request("SCHEDULE_MEET");
            schedule.setRequestId(UUID.randomUUID().toString());
            schedule.addDataItem("topic", "Retro");
            schedule.addDataItem("scheduled_start_time", end - 1800000L);
            schedule.addDataItem("scheduled_end_time", end);
            String retro = SessionManager.getApiClient().sendSyncRequest(schedule, null).getData().getString("board_id");
            String retroKey = SessionManager.getApiClient().getStringValue(retro, "", "meet_key");
            device.tap("Account");
            device.tap("profile_logout");
            device.tap("android:button1");
            device.link(SERVER + "/meet?action=join&sessioncode=" + retroKey);
            String card = device.screen();
            assertTrue(card, card.contains("\"by Alice Admin\"") && card.contains(" - " + DateUtils.formatDateTime(
                    device.getApplication(), end, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR) + "\""));
            // no text of the card is a raw format waiting for a name
            assertFalse(card, card.contains("%s"));
            assertTrue(card, card.contains("meet_flow_warning AppCompatTextView \"The Meet has not started\""));
            device.back();
            device.link(SERVER + "/meet?action=join&sessioncode=" + meetKey);
            assertTrue(device.screen(), device.top() instanceof AnonymousEnterNameActivity);
            device.type("anonymous_name", "Gus Guest");
            device.tap("anonymous_join");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof LiveMeetActivity && screen.contains("Gus Guest (Me)"));
            assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
            device.tap("btn_end_meet");
            device.tap("Leave");
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
            assertFalse(LiveMeetManager.isMeetInProgress());
        }
    }

    /** A13: a meet link on the clipboard is offered for joining when the app starts. */
    @Test
    public void copiedMeetLinkIsOffered() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, SERVER + "/meet?action=join&sessioncode=123456789"));
        try (Device device = Device.boot(System.out)) {
            // the welcome page looks at the clipboard a moment after it shows
            device.clock(0);
            device.tap("Join");
            Activity top = device.top();
            assertTrue(device.screen(), top instanceof HandleJoinMeetActivity);
            assertEquals("belrazo.localhost:8443", top.getIntent().getStringExtra("arg_domain"));
            assertEquals("123456789", top.getIntent().getStringExtra("arg_meet_id"));
        }
    }

    /** A13: signed in, a meet link copied while the app was in the background is offered when it comes back. */
    @Test
    public void copiedMeetLinkIsOfferedOnReturn() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.home();
            // in the background with no meet running the session is disconnected, and back it connects
            assertEquals(ApiClient.ConnectionState.DISCONNECTED, SessionManager.getInstance().getConnectionState());
            ClipboardManager clipboard = (ClipboardManager) device.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, SERVER + "/meet?action=join&sessioncode=123456789"));
            device.open();
            assertEquals(ApiClient.ConnectionState.CONNECTED, SessionManager.getInstance().getConnectionState());
            device.clock(0);
            device.tap("Join");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof HandleJoinMeetActivity);
        }
    }

    /** A meet alice started from another device and left running: its key. */
    static String runningMeet() {
        return runningMeetData().getString("meet_key");
    }

    /** A meet alice started from another device and left running: its board_id and meet_key. */
    private static ResponseData runningMeetData() {
        Request start = new Request("START_MEET");
        start.setRequestId(UUID.randomUUID().toString());
        start.addDataItem("topic", "Standup");
        ResponseData meet = SessionManager.getApiClient().sendSyncRequest(start, null).getData();
        String meetKey = meet.getString("meet_key");
        Request leave = new Request("LEAVE_MEET");
        leave.setRequestId(UUID.randomUUID().toString());
        leave.addDataItem("meet_key", meetKey);
        assertTrue(SessionManager.getApiClient().sendSyncRequest(leave, null).isSuccess());
        return meet;
    }

    /** The request on that board, as alice's other device sends it: whether it succeeded. */
    private static boolean send(Request request, String boardId) {
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        return SessionManager.getApiClient().sendSyncRequest(request, null).isSuccess();
    }
}
