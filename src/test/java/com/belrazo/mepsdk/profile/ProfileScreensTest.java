package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * D5 / D6 on the phone stand-in: a user's profile screen (from the Contacts tab) shows who they are
 * and how to reach them, without one's own settings, and the conversations shared with them; one's own profile (from the Account tab) has
 * the edit button, and the editor saves the name to the account, which its screens show at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void anotherUsersProfileShowsTheirNameAndEmailButNotOnesOwnSettings() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("Bob");
        String screen = device.screen();
        assertTrue(screen, device.top() instanceof ProfileDetailsActivity);
        assertTrue(screen, screen.contains("\"Bob Builder\"") && screen.contains("\"bob@example.com\""));
        assertFalse(screen, screen.contains("profile_detail_edit"));
        assertFalse(screen, screen.contains("Change Password") || screen.contains("Edit Welcome Message"));
        // the contact-info heading has its words; no chat is shared with him: the section's heading and empty text
        assertTrue(screen, screen.contains("\"Contact Info\""));
        assertTrue(screen, screen.contains("\"Shared Conversations\""));
        assertTrue(screen, screen.contains("\"No Shared Conversations\""));
        // a tap on the phone number hands it to the phone's dialer
        device.tap("Phone Number");
        Intent dial = device.elsewhere().get(device.elsewhere().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12025550102", dial.getDataString());
    }

    @Test
    public void aClientsProfileListsTheConversationsSharedWithThem() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("Carol");
        String screen = device.screen();
        assertTrue(screen, device.top() instanceof ProfileDetailsActivity);
        RecyclerView shared = device.top().findViewById(R.id.share_conversation_list);
        assertEquals(screen, 1, shared.getAdapter().getItemCount());
        assertFalse(screen, screen.contains("View All"));
        // the heading, and the shared chat's row by its name
        String list = screen.substring(screen.indexOf("share_conversation_title"));
        assertTrue(screen, list.contains("\"Shared Conversations\"") && list.contains("\"Carol Client\""));
    }

    @Test
    public void theOwnProfileEditorSavesTheNewName() throws Exception {
        Device device = home.device;
        device.tap("Account");
        assertTrue(device.screen(), device.screen().contains("profile_name AppCompatTextView \"Alice Admin\""));
        device.tap("profile_abstract_group");
        assertFalse(device.screen(), device.screen().contains("View All") || device.screen().contains("\"Chat\""));
        // one's own profile has no shared conversations section: neither its heading nor its empty text
        String own = device.screen();
        assertFalse(own, own.contains("share_conversation_title") || own.contains("empty_layout"));
        device.tap("profile_detail_edit");
        // the editor's toolbar carries its title
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Edit Profile\""));
        device.type("edit_profile_first_name", "Alicia");
        device.type("edit_profile_last_name", "Adler");
        device.tap("btn_edit_profile_save");

        assertEquals("Alicia", SessionManager.getInstance().getCurrentUser().getFirstName());
        String details = device.screen();
        assertFalse(details, details.contains("btn_edit_profile_save"));
        // the details screen, and back from it the Account header (the full name), show the new name at once
        assertTrue(details, details.contains("\"Alicia Adler\"") && !details.contains("Alice Admin"));
        device.back();
        assertTrue(device.screen(), device.screen().contains("profile_name AppCompatTextView \"Alicia Adler\""));
    }

    /** D4 + D11: a link's page (Policies, under Help & Support) is saved as a link in the chat the user picks. */
    @Test
    public void aLinkIsSavedInAPickedChatWhichOpens() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("item_help_support");
        device.tap("profile_policies");
        device.tap("btn_quick_link_save");
        device.tap("Carol Client");
        device.tap("btn_send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        // the link's row shows its address, the name the link was saved under
        String chat = device.screen();
        assertTrue(chat, chat.contains("\"https://belrazo.localhost:8443/policies\""));
        ApiClient client = SessionManager.getApiClient();
        List<String> urls = new ArrayList<>();
        for (String file : client.getStringList("board-3", "", "files")) {
            urls.add(client.getStringValue("board-3", file, "url"));
        }
        assertTrue(urls.toString(), urls.contains("https://belrazo.localhost:8443/policies"));
    }
}
