package com.belrazo.mepsdk.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C5 + C6 on the phone stand-in: the Contacts tab lists the org's members but me; its search finds
 * members by name, on its Internal and Clients tabs those of that kind; +INVITE invites a typed address.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private static List<String> shown(Device device) {
        RecyclerView list = device.top().findViewById(R.id.contact_recycleview);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void theTabListsTheMembersButMeAndSearchesThemByNameAndScope() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        assertEquals(Arrays.asList("Bob", "Carol"), shown(device));

        device.tap("menu_contacts_search");
        assertTrue(device.screen(), device.screen().contains("search_src_text SearchAutoComplete [   Search]"));
        device.type("search_src_text", "car");
        assertEquals(Arrays.asList("Carol"), shown(device));
        device.tap("Internal");
        assertEquals(Arrays.asList(), shown(device));
        device.type("search_src_text", "bo");
        assertEquals(Arrays.asList("Bob"), shown(device));
        device.tap("Clients");
        assertEquals(Arrays.asList(), shown(device));
        device.type("search_src_text", "car");
        assertEquals(Arrays.asList("Carol"), shown(device));
        // leaving the search (Back) shows the full list again
        device.back();
        assertEquals(Arrays.asList("Bob", "Carol"), shown(device));
    }

    /**
     * C6: the search's +INVITE invites the typed address to the org, as the home's Invite Internal
     * User does; on the Clients tab it makes the address a client, whom the tab's search finds.
     */
    @Test
    public void plusInviteInvitesTheTypedAddress() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("menu_contacts_search");
        device.type("search_src_text", "dave@example.com");
        device.tap("invite_text");
        device.tap("btn_invitation_send");
        assertNotNull(MxBinderSdkCoreWrapper.mailedToken("dave@example.com"));

        device.tap("Clients");
        device.type("search_src_text", "erin@client.example.com");
        device.tap("invite_text");
        device.tap("btn_invitation_send");
        device.type("search_src_text", "erin");
        assertEquals(Arrays.asList("erin@client.example.com"), shown(device));
    }
}
