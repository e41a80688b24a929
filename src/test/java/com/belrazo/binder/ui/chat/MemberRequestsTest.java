package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * E10: the binder's owner opens the members' requests to let people in from the chat's banner; approving one lets
 * them in, declining one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberRequestsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    private static boolean isMember(String boardId, String userId) {
        for (Member member : new Board(boardId).loadMembers(false)) {
            if (userId.equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /** Bob asks to let Carol into alice's chat; alice taps the request on the chat's banner, then the button. */
    private static String answerRequest(int button) {
        UserBinder chat = ChatScreen.chat("Team", "hello");
        ChatScreen.inviteBob(chat);
        MxBinderSdkCoreWrapper.addMemberRequest(chat.getBoardId(), "user-2", "user-3");
        ChatScreen.tap(ChatScreen.chatTab(ChatScreen.open(chat)), R.id.pending_invites_holder);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        ListView list = screen.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(0);
        String text = ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(text, text.contains("Carol"));
        assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
        assertFalse(isMember(chat.getBoardId(), "user-3"));
        row.findViewById(button).performClick();
        HomeSession.idle();
        return chat.getBoardId();
    }

    @Test
    public void approvedRequestLetsThePeopleIn() {
        assertTrue(isMember(answerRequest(R.id.btn_approve), "user-3"));
    }

    @Test
    public void declinedRequestLetsNoOneIn() {
        assertFalse(isMember(answerRequest(R.id.btn_deny), "user-3"));
    }
}
