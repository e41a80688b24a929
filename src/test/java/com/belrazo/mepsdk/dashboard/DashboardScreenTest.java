package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.meetedit.MeetDetailsTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * C2 / D12 on the phone stand-in: a user signed in to the site whose org enables the dashboard
 * (README: belrazo.localhost:8443/desk) gets it as home: her team (the client she works with), her
 * transactions and the org's live chat (ACD) channels; a tap on a team member opens their
 * conversation, a client's tap on a channel starts a live chat there; a client's name opens her own profile.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreenTest {
    private Device device;

    @After
    public void switchOff() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** Signs in on the dashboard's site and finds the dashboard as home. */
    public static Device signIn(String email, String password) throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        Device device = Device.boot(System.out);
        AppStartTest.logIn(device, "belrazo.localhost:8443/desk", email, password);
        assertTrue(device.screen(), device.top() instanceof DashboardActivity);
        return device;
    }

    @Test
    public void theTeamShowsTheClientAndATapOpensHerConversation() throws Exception {
        device = signIn("alice@example.com", "alice-pass");
        String screen = device.screen();
        assertTrue(screen, screen.contains("tv_your_team AppCompatTextView \"Your Team\""));
        // the open "Car loan" is no proposal: the second column counts it under its word
        assertTrue(screen, screen.contains("tv_info_1 AppCompatTextView \"Proposals\"")
                && screen.contains("tv_info_2 AppCompatTextView \"Other\""));
        assertEquals("1", ((TextView) device.top().findViewById(R.id.tv_count_2)).getText().toString());
        // no meet in progress: no call to join shows (its icon is the ongoing meet's)
        assertFalse(screen, screen.contains("iv_call"));
        device.tap("Carol");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        UserBinderVO vo = Parcels.unwrap(device.top().getIntent().getBundleExtra("primary_fragment_args")
                .getParcelable(UserBinderVO.NAME));
        assertEquals("board-3", vo.toUserBinder().getBoardId());
    }

    /** C2 / C13: a client's team is the member she works with; a tap opens their chat, whose Settings names it. */
    @Test
    public void theClientsTeamOpensHerChatWhoseSettingsNameIt() throws Exception {
        device = signIn("carol@example.com", "carol-pass");
        assertTrue(device.screen(), device.screen().contains("tv_your_team AppCompatTextView \"Your Team\""));
        device.tap("Alice");
        device.tap("Settings");
        assertEquals("Alice Admin", ((TextView) device.top().findViewById(R.id.conversation_settings_name))
                .getText().toString());
    }

    /** The assignee's approval of the open "Car loan" (her own step) reaches the open dashboard's tile. */
    @Test
    public void anApprovedTransactionLeavesTheTileOfTheOpenDashboard() throws Exception {
        device = signIn("alice@example.com", "alice-pass");
        TextView count = device.top().findViewById(R.id.tv_count_2);
        TextView isNew = device.top().findViewById(R.id.tv_new_2);
        assertEquals("1 new", isNew.getText().toString());
        assertTrue("the count and its new word apart", isNew.getLeft() > count.getRight());
        Transaction loan = new UserBinder("user-1", "userboard-2").retrieveTransactions().get(0);
        loan.submitStep(loan.getSteps().get(0), null);
        device.clock(0);
        assertEquals("0", ((TextView) device.top().findViewById(R.id.tv_count_2)).getText().toString());
        // and a new one started there reaches it too
        MxBinderSdkCoreWrapper.addTransaction("board-2", new JSONObject().put("title", "Boat loan"),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1"));
        device.clock(0);
        assertEquals("1", ((TextView) device.top().findViewById(R.id.tv_count_2)).getText().toString());
    }

    /**
     * C15: a client who connects through a member's invite link (Bob's: she has a chat with Alice) finds them in
     * her team with no conversation yet; a tap shows the start-conversation card, whose Start opens the conversation
     * with them in its place.
     */
    @Test
    public void aMemberJustAddedToTheTeamGetsTheStartConversationCard() throws Exception {
        device = signIn("carol@example.com", "carol-pass");
        device.link("https://belrazo.localhost:8443/groupjoin?action=invite&token="
                + MxBinderSdkCoreWrapper.qrToken("user-2"));
        device.tap("Connect");
        device.tap("Bob");
        assertEquals("Bob Builder has been added to your Belrazo Desk team",
                ((TextView) device.top().findViewById(R.id.profile_detail_content)).getText().toString());
        device.tap("Start Conversation");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        UserBinderVO vo = Parcels.unwrap(device.top().getIntent().getBundleExtra("primary_fragment_args")
                .getParcelable(UserBinderVO.NAME));
        List<String> members = new ArrayList<>();
        for (Member member : new Board(vo.toUserBinder().getBoardId()).loadMembers(false)) {
            members.add(member.getUserId());
        }
        assertTrue(members.toString(), members.contains("user-2"));
        // the share tip's bubble is open: Back closes it, then the chat
        device.back();
        device.back();
        assertTrue(device.screen(), device.top() instanceof DashboardActivity);
    }

    /**
     * A meet she is invited to, running when she signs in (Bob, on the app's own site, invited her to it in an hour and
     * started it now from his other device, then logged out): the dashboard's banner names it with Tap To Join, and
     * its tap joins it.
     */
    @Test
    public void aMeetRunningAtLoginIsJoinedFromTheBanner() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "bob@example.com", "bob-pass");
        List<Object> created = HomeSession.results();
        long soon = System.currentTimeMillis() + 3600000L;
        new MeetInteractorImpl().createItemWithId("Standup", soon, soon + 3600000L, TimeZone.getDefault().getID(), null,
                null, false, null, HomeSession.<UserBinder>into(created));
        device.clock(0);
        UserBinder meet = (UserBinder) created.get(0);
        MeetDetailsTest.invite(meet.getBoardId(), "user-1");
        MxBinderSdkCoreWrapper.peerStartsMeet(meet.getMeetSessionKey());
        device.tap("Account");
        device.tap("profile_logout");
        device.tap("Log Out");

        AppStartTest.logIn(device, "belrazo.localhost:8443/desk", "alice@example.com", "alice-pass");
        String screen = device.screen();
        assertTrue(screen, device.top() instanceof DashboardActivity && screen.contains("\"Standup\"")
                && screen.contains("\"Tap To Join\""));
        device.tap("Tap To Join");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
        assertEquals("Standup", LiveMeetManager.getInstance().getMeetTitle());
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
    }

    /** D6: a client's name on the dashboard opens her own profile, whose header opens her details over it. */
    @Test
    public void theClientsNameOpensHerProfileAndItsDetails() throws Exception {
        device = signIn("carol@example.com", "carol-pass");
        device.tap("tv_user_name");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Account\""));
        device.tap("profile_upper_group");
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Account Security\"") && screen.contains("\"+1 202-555-0103\""));
        assertFalse(screen, screen.contains("Scan QR Code"));
    }

    /** D6: her details, turned with the phone (the screen made anew), still open the editor. */
    @Test
    public void theClientsDetailsOpenTheEditorAfterTheScreenTurns() throws Exception {
        device = signIn("carol@example.com", "carol-pass");
        device.tap("tv_user_name");
        device.tap("profile_upper_group");
        device.top().recreate();
        device.tap("ext_profile_edit");
        assertTrue(device.screen(), device.screen().contains("btn_edit_profile_save"));
    }

    /**
     * A meet of hers that her other device starts while the dashboard shows: the ongoing banner names it with Tap to
     * Join, and its tap joins it.
     */
    @Test
    public void aMeetStartedWhileTheDashboardShowsIsJoinedFromItsBanner() throws Exception {
        device = signIn("alice@example.com", "alice-pass");
        List<Object> created = HomeSession.results();
        long start = System.currentTimeMillis() + 3600000L;
        new MeetInteractorImpl().createItemWithId("Standup", start, start + 3600000L, TimeZone.getDefault().getID(),
                null, null, false, null, HomeSession.<UserBinder>into(created));
        device.clock(0);
        MxBinderSdkCoreWrapper.peerStartsMeet(((UserBinder) created.get(0)).getMeetSessionKey());
        device.clock(0);
        String screen = device.screen();
        assertTrue(screen, screen.contains("tv_meet_count AppCompatTextView \"Standup\"")
                && screen.contains("tv_meet_info AppCompatTextView \"Tap To Join\""));
        device.tap("ex_meet_layout");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
        assertTrue(LiveMeetManager.isMeetInProgress());
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
    }
}
