/*
 * Checks the email invite screens reached from the Conversations tab's plus. An internal invite
 * mails a sign-up token to the new address. A client invite turns each checked row, plus any
 * address still typed when Send is tapped, into a relation of the user. The second test reads the
 * saved relations back through the API client to check exactly which addresses were kept.
 */
package com.belrazo.mepsdk.invitation.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * D2 on the phone stand-in: invite by email from the Conversations tab's plus -- internal users
 * join the org (a sign-up link is mailed), clients become the user's relations; Send needs a valid
 * address or a checked row.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteByEmailTest {
    /**
     * Signs alice in, so the relations read below belong to her user id.
     */
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void logInAsAlice() throws Exception {
        device = home.device;
        // Each test starts with the plus menu open and picks its invite type from it.
        device.tap("menu_timeline_plus");
    }

    /**
     * Send's enabled state is how the screen reports whether there is anything to send.
     */
    private boolean sendEnabled() {
        return device.top().findViewById(R.id.btn_invitation_send).isEnabled();
    }

    @Test
    public void anInternalInviteMailsTheNewUserASignUpLink() throws Exception {
        device.tap("Invite Internal User");
        device.type("edit_invitation_email", "dave@example.com");
        device.tap("btn_invitation_send");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
        assertNotNull(MxBinderSdkCoreWrapper.mailedToken("dave@example.com"));
    }

    @Test
    public void checkedRowsAndTheTypedAddressEachBecomeAClientRelation() throws Exception {
        device.tap("Invite Client");
        device.type("edit_invitation_email", "not-an-address");
        // A malformed address does not enable Send, and tapping Add with it creates no row.
        assertFalse(sendEnabled());
        device.tap("btn_invitation_add");
        device.type("edit_invitation_email", "erin@example.com");
        device.tap("btn_invitation_add");
        assertTrue(sendEnabled());
        // Tapping erin's row unchecks it, leaving no checked row and an empty field, so Send turns
        // off again.
        device.tap("erin@example.com");
        assertFalse(sendEnabled());
        device.type("edit_invitation_email", "frank@example.com");
        device.tap("btn_invitation_add");
        // Gina is typed but never added, so she must be sent as the typed address.
        device.type("edit_invitation_email", "gina@example.com");
        device.tap("btn_invitation_send");
        assertTrue(device.screen(), device.top() instanceof MainActivity);

        // Relation ids are listed under the current user; each id's email value is then looked up.
        List<String> relations = SessionManager.getApiClient().getStringList(SessionManager.getApiClient().getUserId(), "", "relations");
        List<String> emails = new ArrayList<>();
        for (String id : relations) {
            emails.add(SessionManager.getApiClient().getStringValue(SessionManager.getApiClient().getUserId(), id, "email"));
        }
        assertTrue(emails.contains("frank@example.com"));
        assertTrue(emails.contains("gina@example.com"));
        // Erin had a row but it was unchecked, so she must not become a relation.
        assertFalse(emails.contains("erin@example.com"));
        assertFalse(emails.contains("not-an-address"));
    }
}
