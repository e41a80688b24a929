package com.belrazo.binder.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;

import com.belrazo.binder.model.entity.UserBinder;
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
 * binder allow; a tapped entry (Note) is handed to the chat, which opens its editor. E12: a card's
 * Save opens the phone's contacts app with its name; a contact picked there from the menu's
 * Contacts is sent as its vCard.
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

    /** The menu's Whiteboard makes one named by the date and time, its seconds before the AM/PM. */
    @Test
    public void aWhiteboardIsNamedByItsDateAndTime() throws Exception {
        ChatScreen.chat("Launch");
        home.addMenu("Launch");
        home.device.tap("Whiteboard");
        String screen = home.device.screen();
        assertTrue(screen, screen.matches("(?s).*\"Whiteboard_[^\"]* \\d{1,2}:\\d\\d:\\d\\d\\W[AP]M\".*"));
    }

    @Test
    public void aCardsSaveOpensThePhonesContactsAppWithItsName() throws Exception {
        UserBinder cards = ChatScreen.chat("Cards");
        ChatScreen.share(cards, "ann.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n");
        // E12: a card's details save it in the phone's contacts app
        home.device.tap("Cards");
        home.device.tap("Ann Lee");
        home.device.tap("Save");
        Intent insert = home.device.elsewhere().get(home.device.elsewhere().size() - 1);
        assertEquals(home.device.screen(), Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void aContactPickedInTheContactsAppIsSentAsItsVCard() throws Exception {
        ChatScreen.chat("Launch");
        home.addMenu("Launch");
        // past the sheet's bound entries: the tap swipes the sheet to it, as a finger does
        home.device.tap("Contacts");
        home.device.pickContact();
        // the row reads the card (the file it was sent as, Dana Lee.vcf): the contact's name
        assertTrue(home.device.screen(), home.device.screen().contains("\"Dana Lee\""));
    }
}
