package com.belrazo.mepsdk.inbox;

import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C8 on the phone stand-in: the inbox (the Conversations tab's inbox button) lists the conversations
 * whose client has not joined, whose invitation Resend sends again, and the new contacts without a
 * conversation, one tap starting it.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aPendingChatIsResentAndANewContactGetsAConversation() throws Exception {
        Device device = home.device;
        // bob becomes alice's new client contact (as +INVITE does)
        RelationInteractorImpl invites = new RelationInteractorImpl();
        invites.addListener(SessionManager.getApiClient(), null);
        invites.createInvite("Bob", "Builder", "bob@example.com", null, null, null);
        device.tap("menu_inbox_entry");
        String screen = device.screen();
        // carol (a client) has a conversation whose relation is pending
        assertTrue(screen, screen.contains("pending_conversation_title AppCompatTextView \"Carol Client\""));
        assertTrue(screen, screen.contains(
                "pending_conversation_subtitle AppCompatTextView \"Last invitation sent Nov 15, 2023\""));
        assertTrue(screen, screen.contains("new_client_title AppCompatTextView \"Bob Builder has been added"));

        device.tap("tv_resend");
        assertTrue(device.screen(), device.screen().contains("tv_resend BrandingTextView \"Sent\" (disabled)"));
        device.tap("new_client_button");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
    }
}
