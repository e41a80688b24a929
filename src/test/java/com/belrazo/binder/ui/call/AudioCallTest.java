package com.belrazo.binder.ui.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/**
 * H7: a 1:1 audio call from the launcher: Contacts -> Carol (a client, so no video: two internal users'
 * call is a video call) -> Call rings until Carol joins (through the backend stand-in), is connected
 * while both are in, and ends when hung up, back on her profile, which Back leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void callsCarolRingsUntilSheJoinsAndEndsOnHangUp() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("Carol");
        device.tap("profile_detail_misc_call");
        String screen = device.screen();
        assertTrue(screen, device.top() instanceof LiveMeetActivity && screen.contains("\"Connecting\""));
        // the callee's name, status and avatar are on the screen; Carol has no picture: no image over her initials
        Activity call = device.top();
        assertTrue(screen, seen(call, R.id.tv_callee_name) && seen(call, R.id.tv_status)
                && seen(call, R.id.iv_avatar) && ((ImageView) call.findViewById(R.id.iv_avatar)).getDrawable() == null);

        MxBinderSdkCoreWrapper.peerJoinsMeet(LiveMeetManager.getInstance().getMeetId(), "user-3", "Carol Client");
        device.clock(0);
        screen = device.screen();
        assertTrue(screen, seen(call, R.id.tv_duration) && seen(call, R.id.btn_keypad) && !screen.contains("offline"));
        device.tap("btn_keypad");
        assertTrue(device.screen(), seen(call, R.id.hideKeypadButton));
        device.tap("hideKeypadButton");

        device.tap("btn_end_meet");
        assertFalse(LiveMeetManager.isMeetInProgress());
        // back on Carol's profile: Back leaves it
        assertTrue(device.screen(), device.top() instanceof ProfileDetailsActivity);
        device.back();
        assertFalse(device.screen(), device.top() instanceof ProfileDetailsActivity);
    }

    /**
     * H7: a call Carol declines reads so; one nobody answers for the ring's 30 s closes (No Response); End while it
     * rings cancels it; after each, the profile's Call calls again.
     */
    @Test
    public void aCallDeclinedOrNotAnsweredReadsSo() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("Carol");
        device.tap("profile_detail_misc_call");
        MxBinderSdkCoreWrapper.peerDeclinesCall(LiveMeetManager.getInstance().getMeetId());
        device.clock(0);
        assertTrue(device.screen(), device.screen().contains("\"Call declined\""));
        device.tap("btn_end_meet");
        assertFalse(LiveMeetManager.isMeetInProgress());

        device.clock(1000);
        device.tap("profile_detail_misc_call");
        device.clock(30 * 1000);
        assertTrue(device.screen(), device.top() instanceof ProfileDetailsActivity);
        assertFalse(LiveMeetManager.isMeetInProgress());

        device.tap("profile_detail_misc_call");
        device.tap("btn_end_meet");
        assertTrue(device.screen(), device.screen().contains("\"Call canceled\""));
    }

    /**
     * H7: with carol's account on the same phone too (a second site of the server), alice calls her; her ring screen
     * (as the call's push to her account opens it) rings it as a call, and her Decline there reaches alice.
     */
    @Test
    public void theCalleesDeclineOnHerRingScreenReachesTheCaller() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("iv_action_item_switch_account_icon");
        device.tap("btn_switch_account_add_account");
        AppStartTest.logIn(device, "second.localhost:8443", "carol@example.com", "carol-pass");
        device.tap("Account");
        device.tap("iv_action_item_switch_account_icon");
        device.tap("alice@example.com");
        device.tap("Contacts");
        device.tap("Carol");
        device.tap("profile_detail_misc_call");
        // her phone rings as a tap on her call's push does (NotificationHandler); this phone, in the call, posts none
        RingCallManager.getInstance().startRingCall(new MeetBinderObject(LiveMeetManager.getInstance().getBinderId()),
                "user-3", false, true);
        device.clock(0);
        String ring = device.screen();
        assertTrue(ring, device.top() instanceof MultiMeetRingActivity
                && ring.contains("tv_caller_name AppCompatTextView \"Alice Admin\"") && ring.contains("\"Decline\""));
        device.tap("btn_decline");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity
                && device.screen().contains("\"Call declined\""));
        device.tap("btn_end_meet");
    }

    /**
     * H8: alice calls Carol from another device of hers; with carol's account on this phone, the call's heads-up
     * Accept with the microphone refused leaves her ring screen (MeetRingActivity), which names alice, the caller.
     */
    @Test
    public void theCalleesRingScreenFromTheHeadsUpNamesTheCaller() throws Exception {
        Device device = home.device;
        ringFromHeadsUp(device);
        String ring = device.screen();
        assertTrue(ring, device.top() instanceof MeetRingActivity
                && ring.contains("tv_caller_name AppCompatTextView \"Alice Admin\""));
    }

    /**
     * H8: Carol's Decline on that ring screen reaches the caller: the call's join status tells it, which the caller's
     * call screen reads as "Call declined" (aCallDeclinedOrNotAnsweredReadsSo). The phone is Carol's now (a switch
     * to the caller's account would end a call on it), so the test listens to that status as the caller's call does.
     */
    @Test
    public void theCalleesDeclineOnTheRingScreenFromTheHeadsUpReachesTheCaller() throws Exception {
        Device device = home.device;
        String meetKey = ringFromHeadsUp(device);
        final boolean[] declined = {false};
        MeetStatusInteractorImpl callerHears = new MeetStatusInteractorImpl();
        callerHears.bind(meetKey, new MeetStatusInteractor.MeetStatusListener() {
            @Override
            public void onMeetEnded() {
            }

            @Override
            public void onUserJoined() {
            }

            @Override
            public void onUserDeclined() {
                declined[0] = true;
            }

            @Override
            public void onUserNotJoined() {
            }
        });
        callerHears.subscribe();
        device.tap("btn_decline");
        assertTrue(device.screen(), declined[0] && !(device.top() instanceof MeetRingActivity));
    }

    /** The call of theCalleesRingScreenFromTheHeadsUpNamesTheCaller, up to its ring screen on this phone: its key. */
    private static String ringFromHeadsUp(Device device) throws Exception {
        Request call = new Request("START_MEET");
        call.setRequestId(UUID.randomUUID().toString());
        call.addDataItem("tags", Collections.singletonList(new JSONObject().put("key", "API_MXCallFlag")
                .put("value", "true")));
        call.addDataItem("iscall", true);
        String meetKey = SessionManager.getApiClient().sendSyncRequest(call, null).getData().getString("meet_key");
        device.tap("Account");
        device.tap("iv_action_item_switch_account_icon");
        device.tap("btn_switch_account_add_account");
        AppStartTest.logIn(device, "second.localhost:8443", "carol@example.com", "carol-pass");
        Device.refuse(Manifest.permission.RECORD_AUDIO);
        device.push("action_loc_key=MIA session_key=" + meetKey
                + " user_id=user-3 title=Alice \"body=Alice is calling\"");
        ((NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        device.clock(0);
        return meetKey;
    }

    private static boolean seen(Activity activity, int id) {
        return activity.findViewById(id).getGlobalVisibleRect(new Rect());
    }
}
