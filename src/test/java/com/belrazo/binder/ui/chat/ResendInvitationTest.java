package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * E9: the conversation with a client who has not joined yet (Carol, relation pending) shows the
 * pending-client banner; Resend Invite sends the invitation again and the button reads Invite Sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendInvitationTest {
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

    @Test
    public void theInvitationOfAClientWhoHasNotJoinedIsSentAgain() {
        List<Object> found = HomeSession.results();
        new BinderInteractorImpl().findBinder(null, "board-3", HomeSession.<UserBinder>into(found));
        HomeSession.idle();
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open((UserBinder) found.get(0)));

        View banner = chat.getView().findViewById(R.id.layout_pending_client);
        assertEquals(View.VISIBLE, banner.getVisibility());
        TextView resend = banner.findViewById(R.id.tv_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        HomeSession.idle();
        assertEquals(chat.getString(R.string.Invite_Sent), resend.getText().toString());
        assertFalse(resend.isEnabled());
        Board board = new Board("board-3");
        assertEquals("Carol Client", board.getName());
        assertEquals(2, board.loadMembers(false).size());
    }
}
