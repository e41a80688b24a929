package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatListHelper;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * D1: the invite picker from a chat -- the chat's beginning row offers Invite; Send is enabled
 * only with a pick, and the picked contact becomes a member of the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitePickerTest {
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
    public void carolInvitedFromTheChatBecomesAMember() {
        UserBinder binder = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(binder);
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));

        ListView list = ChatScreen.timeline(chat);
        Button invite = null;
        for (int i = 0; i < list.getChildCount() && invite == null; i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChatListHelper.ViewHolder && ((ChatListHelper.ViewHolder) tag).buttonsLayout.getChildCount() > 0) {
                invite = (Button) ((ChatListHelper.ViewHolder) tag).buttonsLayout.getChildAt(0);
            }
        }
        assertNotNull("the chat's beginning offers Invite", invite);
        assertEquals(chat.getString(R.string.Invite), invite.getText().toString());
        invite.performClick();
        HomeSession.idle();

        ShadowActivity.IntentForResult request = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        assertEquals(InviteActivity.class.getName(), request.intent.getComponent().getClassName());
        InviteActivity picker = Robolectric.buildActivity(InviteActivity.class, request.intent).setup().get();
        HomeSession.idle();
        assertFalse(picker.findViewById(R.id.btn_invite_send).isEnabled());
        RecyclerView contacts = picker.findViewById(R.id.contact_recycleview);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            if ("Carol".equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                row.performClick();
            }
        }
        assertTrue(picker.findViewById(R.id.btn_invite_send).isEnabled());
        picker.findViewById(R.id.btn_invite_send).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(chat.getActivity()).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        HomeSession.idle();

        List<String> members = new ArrayList<>();
        for (Member member : new Board(binder.getBoardId()).loadMembers(false)) {
            members.add(member.getUserId());
        }
        assertTrue(members.toString(), members.contains("user-3"));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
