package com.belrazo.binder.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I3 on the phone stand-in: the chat's + opens the add-file menu with the entries the org and the
 * binder allow; a tapped entry (Note) is handed to the chat, which opens its editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFileMenuTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aTappedEntryReachesTheChat() throws Exception {
        Device device = home.device;
        ChatScreen.chat("Launch");
        device.tap("Launch");
        device.tap("iv_addbutton");
        assertTrue(device.screen(), device.screen().contains("add_file_recyclerView"));
        device.tap("Note");
        assertEquals(device.screen(), WEditorFragment.class.getName(),
                device.top().getIntent().getStringExtra("primary_fragment_clazz"));
    }

    @Test
    public void aContactPickedInTheContactsAppIsSentAsItsVCard() throws Exception {
        ChatScreen.chat("Launch");
        home.addMenu("Launch");
        home.device.tap("Contacts");
        home.device.pickContact();
        // the row reads the card (the file it was sent as, Dana Lee.vcf): the contact's name
        assertTrue(home.device.screen(), home.device.screen().contains("\"Dana Lee\""));
        // and its details screen shows the card
        home.device.tap("Dana Lee");
        assertTrue(home.device.screen(), home.device.screen().contains("\"+12025550199\""));
    }
}
