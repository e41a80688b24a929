package com.belrazo.binder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I5 on the phone stand-in: in a chat, the add menu's Location entry opens the location picker over
 * the host's map (the device map stand-in) on the phone's current place, with the places around it
 * as its nearby list; a search lists the places it names, and Send puts the one picked in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass") {
        @Override
        protected void beforeLogIn() {
            // the phone knows where it is
            device.location(48.8584, 2.2945);
            // and what is around it
            device.place("Eiffel Tower", "Champ de Mars, Paris", 48.8584, 2.2945);
            device.place("Musee du Louvre", "Rue de Rivoli, Paris", 48.8606, 2.3376);
        }
    };

    @Test
    public void aPlaceFoundBySearchIsSentToTheChat() throws Exception {
        Device device = home.device;
        home.addMenu("Carol Client");
        device.tap("Location");
        assertTrue(device.screen(), device.top() instanceof MXStackActivity);
        assertEquals(device.top().getString(R.string.current_location),
                ((TextView) device.top().findViewById(R.id.tv_map_select_address)).getText().toString());
        // the nearby list shows the places around
        assertTrue(device.screen(), device.screen().contains("\"Musee du Louvre\""));
        device.tap("et_map_search");
        device.type("et_map_search", "louvre");
        device.enter("et_map_search");
        assertTrue(device.screen(), device.screen().contains("\"Rue de Rivoli, Paris\""));
        assertFalse(device.screen(), device.screen().contains("Eiffel Tower"));
        device.tap("Musee du Louvre");
        device.tap("Send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("\"Musee du Louvre\""));
    }
}
