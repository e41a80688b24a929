/*
 * Exercises an invitation to a meet that is already running, as the invited user sees it in the
 * chats list. bobInvited schedules the meet as its owner and invites user-2. It then starts the
 * meet with raw START_MEET and LEAVE_MEET requests, so the meet keeps running with its owner gone,
 * and signs in as the invitee to return the home screen. Each test clicks row buttons with
 * HomeSession.idle after each click. endMeet ends any meet still in progress, so LiveMeetManager
 * is clear for the next test.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * C3: a running meet bob is invited to, in his chats list: Accept, then Join opens the live meet; Decline drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMeetsTest {
    @Rule
    public HomeSession session = new HomeSession();

    /**
     * Runs after each test; the join test leaves a meet in progress and the decline test does not,
     * hence the check.
     */
    @After
    public void endMeet() {
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            HomeSession.idle();
        }
    }

    /** Alice's meet "Planning", which bob is invited to, running; bob's home screen. */
    private static MainActivity bobInvited() {
        signIn("alice@example.com", "alice-pass");
        List<Object> created = HomeSession.results();
        // Ten minutes ahead (600000 ms), lasting thirty minutes (1800000 ms), in UTC.
        long start = System.currentTimeMillis() + 600000L;
        new MeetInteractorImpl().createItemWithId("Planning", start, start + 1800000L, "UTC", null, null, false, null,
                HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        InviteesVO bob = new InviteesVO();
        bob.setUserIds(Collections.singletonList("user-2"));
        new BinderInteractorImpl().inviteMembers((UserBinder) created.get(0), bob, 200, null, false, false, null);
        HomeSession.idle();
        // alice starts it elsewhere and steps out: it runs on
        Request started = new Request("START_MEET");
        started.setRequestId(UUID.randomUUID().toString());
        started.addDataItem("board_id", ((UserBinder) created.get(0)).getBoardId());
        Request leave = new Request("LEAVE_MEET");
        leave.setRequestId(UUID.randomUUID().toString());
        leave.addDataItem("meet_key", SessionManager.getApiClient().sendSyncRequest(started, null).getData().getString("meet_key"));
        // Only the leave result is asserted; the tests below rely on the meet still running after
        // its owner leaves.
        assertTrue(SessionManager.getApiClient().sendSyncRequest(leave, null).isSuccess());
        signIn("bob@example.com", "bob-pass");
        return HomeSession.home();
    }

    @Test
    public void acceptThenJoinOpensTheLiveMeet() {
        MainActivity main = bobInvited();
        View row = HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title, "Planning");
        row.findViewById(R.id.btn_chat_accept).performClick();
        HomeSession.idle();
        // Looks the row up again after Accept and clicks Join on the view the list now shows for
        // "Planning".
        row = HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title, "Planning");
        row.findViewById(R.id.btn_chat_join).performClick();
        HomeSession.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // Join must both mark a meet in progress and queue a LiveMeetActivity intent; with no
        // toast shown, no error message was raised along the way.
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(meet);
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void declineDropsTheMeet() {
        MainActivity main = bobInvited();
        HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title, "Planning")
                .findViewById(R.id.btn_chat_decline).performClick();
        HomeSession.idle();
        // Decline removes the row entirely, so the lookup returns null, and starts no meet.
        assertNull(HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title, "Planning"));
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
