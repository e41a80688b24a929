package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * D1: the invite picker from a chat -- the chat's beginning row offers Invite; its search finds
 * contacts by name; Send is enabled only with a pick, and the picked contact becomes a member of
 * the chat. An address or number typed in the search is picked as a chip that reads it; the user of
 * a typed address joins, and an address or number of no user is invited and listed among the chat's
 * members.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitePickerTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void carolInvitedFromTheChatBecomesAMember() throws Exception {
        UserBinder binder = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(binder);
        Device device = home.device;
        device.tap("Launch");
        device.tap("Invite");
        assertTrue(device.screen(), device.top() instanceof InviteActivity);
        assertFalse(device.top().findViewById(R.id.btn_invite_send).isEnabled());
        // the search keeps the contacts it finds
        device.type("edit_invite_search", "car");
        assertFalse(device.screen(), device.screen().contains("tv_title AppCompatTextView \"Bob\""));
        device.tap("Carol");
        assertTrue(device.top().findViewById(R.id.btn_invite_send).isEnabled());
        device.tap("btn_invite_send");

        List<String> members = new ArrayList<>();
        for (Member member : new Board(binder.getBoardId()).loadMembers(false)) {
            members.add(member.getUserId());
        }
        assertTrue(members.toString(), members.contains("user-3"));
    }

    @Test
    public void typedAddressesAndNumbersPickedAsChipsBecomeMembers() throws Exception {
        ChatScreen.chat("Launch", "hello");
        Device device = home.device;
        device.tap("Launch");
        device.tap("Invite");
        // bob's address, and an address and a number of no user
        for (String typed : new String[]{"zed@example.com", "bob@example.com", "+12025550199"}) {
            device.type("edit_invite_search", typed);
            device.tap("invite_text");
        }
        assertTrue(device.screen(), device.screen().contains("\"zed@example.com \u00d7\""));
        device.tap("btn_invite_send");
        device.tap("btn_right_text");
        String screen = device.screen();
        assertTrue(screen, screen.contains("conversation_settings_member_count AppCompatTextView \"4 members\""));
        assertTrue(screen, screen.contains("member_name AppCompatTextView \"Bob Builder\""));
        assertTrue(screen, screen.contains("member_name AppCompatTextView \"zed@example.com\""));
        assertTrue(screen, screen.contains("member_name AppCompatTextView \"+12025550199\""));
    }
}
