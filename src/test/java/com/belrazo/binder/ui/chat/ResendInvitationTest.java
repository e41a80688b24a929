package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E9: the conversation with a client who has not joined yet (Carol, relation pending) shows the
 * pending-client banner, a row over the timeline; Resend Invite sends the invitation again and the button reads Invite Sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendInvitationTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theInvitationOfAClientWhoHasNotJoinedIsSentAgain() throws Exception {
        home.device.tap("Carol Client");
        ChatFragment chat = ChatScreen.chatTab(home.device.top());

        View banner = chat.getView().findViewById(R.id.layout_pending_client);
        assertEquals(View.VISIBLE, banner.getVisibility());
        TextView resend = banner.findViewById(R.id.tv_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // she is still invited: the banner waits for her to join and offers to resend
        String screen = home.device.screen();
        assertTrue(screen, screen.contains("tv_status AppCompatTextView \"Waiting for Client to Join\"")
                && screen.contains("tv_resend AppCompatTextView \"Resend Invite\""));
        assertTrue(screen, screen.contains("tv_send_time AppCompatTextView \"Last invitation sent Nov 15, 2023\""));
        // a row over the timeline and the input bar on a phone's screen
        View root = chat.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        assertTrue("the status beside the button", banner.findViewById(R.id.tv_status).getWidth() > 0);
        assertTrue("the timeline under it", chat.getView().findViewById(R.id.lv_chat_content_list).getHeight() > 0);

        resend.performClick();
        HomeSession.idle();
        assertEquals(chat.getString(R.string.Invite_Sent), resend.getText().toString());
        assertFalse(resend.isEnabled());
        Board board = new Board("board-3");
        assertEquals("Carol Client", board.getName());
        assertEquals(2, board.loadMembers(false).size());
    }
}
