package com.belrazo.binder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.belrazo.binder.mvp.map.DeviceMap;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * I5: the location picker (LocationPickerFragment) over the host's map (here the device map
 * stand-in): it opens on the device's current place, and Send hands that place back to the screen
 * that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {

    @After
    public void stop() {
        BinderAppManager.getInstance().setUiCallback(null);
    }

    @Test
    public void theDevicesCurrentPlaceIsSentBack() {
        Application app = RuntimeEnvironment.getApplication();
        BinderAppManager.getInstance().setApplication(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BinderAppManager.getInstance().setUiCallback(new DeviceMap(app));

        UiUtils.startFragment(app, MXStackActivity.class, LocationPickerFragment.class.getName(), null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.current_location),
                ((TextView) picker.findViewById(R.id.tv_map_select_address)).getText().toString());

        picker.findViewById(R.id.btn_right_text).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        LocationPlace place = (LocationPlace) Shadows.shadowOf(picker).getResultIntent().getSerializableExtra("place");
        assertEquals(48.8584, place.getLatitude(), 1e-6);
        assertEquals(2.2945, place.getLongitude(), 1e-6);
    }
}
