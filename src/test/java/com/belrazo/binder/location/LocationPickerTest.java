package com.belrazo.binder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.Shadows;

/**
 * I5 on the phone stand-in: in a chat, the add menu's Location entry opens the location picker over
 * the host's map (the device map stand-in) on the phone's current place, and Send puts the place in
 * the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass") {
        @Override
        protected void beforeLogIn() {
            // the phone knows where it is
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(48.8584);
            here.setLongitude(2.2945);
            LocationManager locations = (LocationManager) device.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
    };

    @Test
    public void theCurrentPlaceIsSentToTheChat() throws Exception {
        Device device = home.device;
        home.addMenu("Carol Client");
        device.tap("Location");
        assertTrue(device.screen(), device.top() instanceof MXStackActivity);
        assertEquals(device.top().getString(R.string.current_location),
                ((TextView) device.top().findViewById(R.id.tv_map_select_address)).getText().toString());
        device.tap("Send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("48.8584"));
    }
}
