package com.belrazo.mepsdk.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * D15 on the phone stand-in: the server asks for a newer app (the stand-in's forced upgrade): after
 * alice signs in, the home screen stops at the update prompt, which opens the org's store link;
 * off Wi-Fi it may be put off. While the server upgrades the user's data, the data-upgrade screen
 * holds the user after sign-in, and the home screen shows once the upgrade is over.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private Device device;

    @After
    public void currentApp() throws Exception {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setUpgradeRequired(false);
        MxBinderSdkCoreWrapper.setDataUpgrading(false);
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        // UpgradeDialogHelper (one per process) shows no new prompt while its last one shows
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
    }

    /** The phone on Wi-Fi or not, with a browser; alice signs in to a server that wants a newer app. */
    private void signInOn(boolean wifi) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        MxBinderSdkCoreWrapper.setUpgradeRequired(true);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
    }

    @Test
    public void aForcedUpgradeStopsTheAppAtThePromptToUpdate() throws Exception {
        signInOn(true);
        assertTrue(device.screen(), device.screen().contains("\"An update is required\""));
        device.tap("Update app");
        assertEquals(1, device.elsewhere().size());
        assertEquals("https://apps.example.com/belrazo", device.elsewhere().get(0).getDataString());
        device.back();
        assertTrue(device.screen(), device.screen().contains("\"An update is required\""));
    }

    @Test
    public void offWifiTheUpgradeMayBePutOff() throws Exception {
        signInOn(false);
        assertTrue(device.screen(), device.screen().contains("\"Required update available\""));
        device.tap("Dismiss");
        assertFalse(device.screen(), device.screen().contains("Required update available"));
    }

    @Test
    public void aDataUpgradeHoldsTheUserOnItsScreenUntilItIsOver() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        MxBinderSdkCoreWrapper.setDataUpgrading(true);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        assertTrue(device.screen(), device.top() instanceof DataUpgradingActivity);
        device.back();
        assertTrue(device.screen(), device.top() instanceof DataUpgradingActivity);

        MxBinderSdkCoreWrapper.setDataUpgrading(false);
        device.clock(1000);
        assertTrue(device.screen(), device.top() instanceof MainActivity);
    }
}
