package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D7 on the phone stand-in: alice edits her welcome message from her own profile (Account tab,
 * header, Edit Welcome Message, a screen titled so); Save keeps it as her "invitation_message"
 * tag, and the editor opens on it next time.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationMessageTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theSavedMessageIsKeptAndShownNextTime() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("profile_abstract_group");
        device.tap("Edit Welcome Message");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Edit Welcome Message\""));
        device.type("edit_invitation_msg_content", "Welcome to our team!");
        device.tap("editor_toolbar_save");
        assertTrue(device.screen(), device.top() instanceof ProfileDetailsActivity);

        device.tap("Edit Welcome Message");
        assertTrue(device.screen(), device.screen().contains("[Welcome to our team!]")
                || device.screen().contains("\"Welcome to our team!\""));
        assertEquals(1, SessionManager.getInstance().getTags().size());
    }
}
