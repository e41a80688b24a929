package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E10 on the phone stand-in: the binder's owner opens the members' requests from the chat's banner
 * to let people in; approving one lets them in, declining one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberRequestsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void logInAsAlice() throws Exception {
        device = home.device;
    }

    private static boolean isMember(String boardId, String userId) {
        for (Member member : new Board(boardId).loadMembers(false)) {
            if (userId.equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bob asks to let Carol into alice's chat; alice taps the request on the chat's banner, then the button, and the
     * row then reads how she answered it, with no buttons left, and the chat's banner is gone.
     */
    private String answerRequest(String button, String answered) throws Exception {
        UserBinder chat = ChatScreen.chat("Team", "hello");
        ChatScreen.inviteBob(chat);
        MxBinderSdkCoreWrapper.addMemberRequest(chat.getBoardId(), "user-2", "user-3");
        device.tap("Team");
        device.tap("pending_invites_holder");
        String screen = device.screen();
        assertTrue(screen, screen.contains("tv_content") && screen.contains("Carol"));
        assertEquals(false, isMember(chat.getBoardId(), "user-3"));
        device.tap(button);
        screen = device.screen();
        assertTrue(screen, screen.contains("Alice Admin " + answered + " the request from")
                && !screen.contains("asked to invite") && !screen.contains("btn_approve")
                && !screen.contains("btn_deny"));
        device.back();
        screen = device.screen();
        assertTrue(screen, screen.contains("Team") && !screen.contains("pending_invites_holder"));
        return chat.getBoardId();
    }

    @Test
    public void approvedRequestLetsThePeopleIn() throws Exception {
        assertEquals(true, isMember(answerRequest("btn_approve", "approved"), "user-3"));
    }

    @Test
    public void declinedRequestLetsNoOneIn() throws Exception {
        assertEquals(false, isMember(answerRequest("btn_deny", "declined"), "user-3"));
    }
}
