package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * C7 on the phone stand-in: a new conversation from the Conversations tab's plus (New
 * conversation): with one contact (a tap on the contact), a group (pick the members, name it,
 * start) or an invited client. C13: the group's owner renames it in its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChatTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void openScreen() throws Exception {
        device = home.device;
        device.tap("menu_timeline_plus");
        device.tap("New conversation");
        assertTrue(device.screen(), device.top() instanceof CreateChatActivity);
    }

    /** The conversation the chat screen on top shows. */
    private UserBinder shownChat() throws Exception {
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        Bundle args = device.top().getIntent().getBundleExtra("primary_fragment_args");
        return Parcels.<UserBinderVO>unwrap(args.getParcelable(UserBinderVO.NAME)).toUserBinder();
    }

    /** The user ids of the binder's members, sorted. */
    private static List<String> memberIds(UserBinder binder) {
        List<String> ids = new ArrayList<>();
        for (Member member : new Board(binder.getBoardId()).getMembers()) {
            ids.add(member.getUserId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void inviteAClientOpensTheInvitationAndATappedContactGetsAConversation() throws Exception {
        device.tap("new_chat_invite_client");
        assertTrue(device.screen(), device.top() instanceof SendInvitationActivity);
        device.back();

        device.tap("Bob");
        UserBinder chat = shownChat();
        assertEquals(Arrays.asList("user-1", "user-2"), memberIds(chat));
        assertEquals("the 1:1 chat is named after the peer", "Bob Builder", ConversationUtils.getChatTitle(chat));
        // the new chat reads its creation, no empty-chat text beside it
        String screen = device.screen();
        assertTrue(screen, screen.contains("started this conversation") && !screen.contains("No messages"));

        // Bob again: his chat opens, no second one
        for (int i = 0; i < 3 && device.top() instanceof OpenChat.ChatActivity; i++) {
            device.back();
        }
        device.tap("menu_timeline_plus");
        device.tap("New conversation");
        device.tap("Bob");
        assertEquals(chat.getBoardId(), shownChat().getBoardId());
    }

    @Test
    public void aGroupIsCreatedWithThePickedMembersAndTheTypedName() throws Exception {
        device.tap("new_chat_new_project");
        device.tap("Bob");
        device.tap("Carol");
        device.tap("action_view_next");
        device.type("project_name_edit", "Q3 Plans");
        device.tap("action_view_start");

        UserBinder chat = shownChat();
        assertEquals("Q3 Plans", chat.getName());
        assertEquals(Arrays.asList("user-1", "user-2", "user-3"), memberIds(chat));

        // its owner renames it in its settings (the title bar's Settings)
        device.tap("btn_right_text");
        device.tap("iv_conversation_settings_toolbar_edit");
        device.type("edit_dialog", "Q4 Plans");
        device.tap("Save");
        String settings = device.screen();
        assertTrue(settings, settings.contains("Q4 Plans") && !settings.contains("Q3 Plans"));
        // the chat's title and its row in the Chats list read it too
        device.back();
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("Q4 Plans") && !device.screen().contains("Q3 Plans"));
        device.back();
        assertTrue(device.screen(), device.screen().contains("Q4 Plans") && !device.screen().contains("Q3 Plans"));
    }
}
