package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.fcm.FcmPushProvider;
import com.belrazo.mepwl.login.AddAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The accounts of the app (C9, A20, A18) on the phone stand-in: alice signs in on the app's site
 * (belrazo.localhost:8443), adds bob on the second site (second.localhost:8443), switches, edits and logs out,
 * and meets the session-expired dialog once she was idle longer than the org's session timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private Device device;

    /** A paid org: home is not covered by the billing sheet. */
    @Before
    public void logInAsAlice() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
    }

    @After
    public void switchOff() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** The accounts screen, from the Account tab's switch button. */
    private void openAccounts() throws Exception {
        device.tap("Account");
        device.tap("iv_action_item_switch_account_icon");
        assertTrue(device.screen(), device.top() instanceof AccountActivity);
        assertTrue(device.screen(), device.screen().contains("\"Switch Account\""));
    }

    /** A20 + C9: an added account becomes the current one; a tap on the other switches back. */
    @Test
    public void addAccountSwitchesToItAndTheListSwitchesBack() throws Exception {
        openAccounts();
        device.tap("btn_switch_account_add_account");
        AppStartTest.logIn(device, "second.localhost:8443", "bob@example.com", "bob-pass");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
        assertEquals("user-2", SessionManager.getInstance().getUserId());
        assertEquals(2, AccountManager.getInstance().getAccountList().size());

        openAccounts();
        device.tap("alice@example.com");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
        assertEquals("user-1", SessionManager.getInstance().getUserId());
    }

    /** C9: Add Account, a site and Continue, then Back: alice is still signed in on home, her chat opens. */
    @Test
    public void backFromAddAccountKeepsTheAccountSignedIn() throws Exception {
        ChatScreen.chat("Launch", "hello");
        openAccounts();
        device.tap("btn_switch_account_add_account");
        device.type("login_site_name", "second.localhost:8443");
        device.tap("login_continue");
        assertTrue(device.screen(), device.screen().contains("login_email"));
        // Back leads to the accounts screen, not to the welcome page, and on to alice's home
        device.back();
        assertTrue(device.screen(), device.top() instanceof AccountActivity);
        device.back();
        device.tap("Conversations");
        device.tap("Launch");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
    }

    /**
     * C10: with bob's account current, a call for alice's account rings, naming the meet; the ringer's Accept
     * switches to alice and joins the meet on the home screen that comes up.
     */
    @Test
    public void aRingForTheOtherAccountSwitchesToItAndJoins() throws Exception {
        // GoogleWLApp installs the provider where Google Play services are on the phone
        MepClientInternal.setAccountCallback(new FcmPushProvider());
        // a meet of alice's runs (she started it elsewhere)
        Request start = new Request("START_MEET");
        start.setRequestId(UUID.randomUUID().toString());
        start.addDataItem("topic", "Standup");
        String meetKey = SessionManager.getApiClient().sendSyncRequest(start, null).getData().getString("meet_key");
        Request leave = new Request("LEAVE_MEET");
        leave.setRequestId(UUID.randomUUID().toString());
        leave.addDataItem("meet_key", meetKey);
        assertTrue(SessionManager.getApiClient().sendSyncRequest(leave, null).isSuccess());
        openAccounts();
        device.tap("btn_switch_account_add_account");
        AppStartTest.logIn(device, "second.localhost:8443", "bob@example.com", "bob-pass");
        assertEquals("user-2", SessionManager.getInstance().getUserId());

        device.push("action_loc_key=MIA session_key=" + meetKey + " user_id=user-1 title=Carol \"body=Carol is calling\"");
        NotificationManager nm = (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        // swiped away, the heads-up leaves a normal notification; its tap opens the ringer
        nm.getActiveNotifications()[0].getNotification().deleteIntent.send();
        device.clock(0);
        nm.getActiveNotifications()[0].getNotification().contentIntent.send();
        device.clock(0);
        assertTrue(device.screen(), device.top() instanceof MultiMeetRingActivity);
        // the ringer names the meet
        assertTrue(device.screen(), device.screen().contains("tv_caller_name AppCompatTextView \"Standup\""));
        device.tap("Accept");
        assertEquals("user-1", SessionManager.getInstance().getUserId());
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
        // the user ends the meet (its state outlives the test's app)
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        device.clock(0);
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /** C9: Edit lists the accounts with a menu each; Log Out there ends the only account. */
    @Test
    public void editLogsTheAccountOut() throws Exception {
        openAccounts();
        device.tap("Edit");
        device.tap("btn_account_item_option");
        device.tap("Log Out");
        device.tap("android:button1");
        assertFalse(MEPClient.isLinked());
        assertTrue(AccountManager.getInstance().getAccountList().isEmpty());
        assertTrue(device.screen(), device.screen().contains("btn_login"));
    }

    /** C9: a long press on an account of the list offers Log Out, which logs it out. */
    @Test
    public void aLongPressOnTheAccountLogsItOut() throws Exception {
        openAccounts();
        device.longPress("alice@example.com");
        device.tap("Log Out");
        device.tap("android:button1");
        assertFalse(MEPClient.isLinked());
        assertTrue(device.screen(), device.screen().contains("btn_login"));
    }

    /**
     * A18: in a build with a one-second session timeout, alice leaves the app idle on home: the
     * app's check (every 30 s) logs her out and says so; Log In leads to her site's login page.
     * (The app reads the session's age from the wall clock, which runs on meanwhile.)
     */
    @Test
    public void anIdleSessionExpiresAndLogInLeadsToTheLoginPage() throws Exception {
        long timeout = AccountManager.defaultSessionTimeout;
        AccountManager.defaultSessionTimeout = 1;
        Thread.sleep(1000);
        device.clock(30000);
        AccountManager.defaultSessionTimeout = timeout;
        assertFalse(MEPClient.isLinked());
        assertTrue(device.screen(), device.screen().contains("session expired"));
        device.tap("android:button1");
        // her site's login page asks for the user only
        assertTrue(device.screen(), device.top() instanceof AddAccountActivity);
        device.type("login_email", "alice@example.com");
        device.type("login_password", "alice-pass");
        device.tap("login_button");
        assertTrue(MEPClient.isLinked());
        assertTrue(device.screen(), device.top() instanceof MainActivity);
    }
}
