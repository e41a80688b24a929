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
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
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
 * start) or an invited client.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChatTest {
    private Device device;

    /** Signed in to a paid org (the app covers every screen of an unpaid one with the billing sheet). */
    @Before
    public void openScreen() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        device.tap("menu_timeline_plus");
        device.tap("New conversation");
        assertTrue(device.screen(), device.top() instanceof CreateChatActivity);
    }

    @After
    public void switchOff() {
        device.close();
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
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
    }
}
