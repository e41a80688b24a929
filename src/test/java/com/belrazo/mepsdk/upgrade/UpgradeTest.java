package com.belrazo.mepsdk.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * D15: the server asks for a newer app (the stand-in's forced upgrade): the home screen stops at
 * the update prompt, which opens the org's store link; off Wi-Fi it may be put off. The
 * data-upgrade screen holds the user until the data upgrade is over.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    @Rule
    public HostApp host = new HostApp();

    @After
    public void currentApp() {
        MxBinderSdkCoreWrapper.setUpgradeRequired(false);
        // UpgradeDialogHelper (one per process) shows no new prompt while its last one shows
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
    }

    private static void onWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Signed in to a server that wants a newer app, the home screen opened; its prompt. */
    private AlertDialog homeScreenPrompt() throws InterruptedException {
        MxBinderSdkCoreWrapper.setUpgradeRequired(true);
        host.link("alice@example.com", "alice-pass");
        AppSettings.refresh();
        HostApp.until(() -> AppSettings.getInstance().getUpgradeUrl() != null);
        Robolectric.buildActivity(MainActivity.class).setup();
        HostApp.idle();
        AlertDialog prompt = null;
        // the home screen may show other dialogs (the app's own are AlertDialog subclasses): the
        // prompt is the builder's plain alert
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.getClass() == AlertDialog.class) {
                prompt = (AlertDialog) shown;
            }
        }
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        return prompt;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void aForcedUpgradeStopsTheAppAtThePromptToUpdate() throws InterruptedException {
        onWifi(true);
        AlertDialog prompt = homeScreenPrompt();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.An_update_is_required), title(prompt));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HostApp.idle();
        Intent store = HostApp.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://apps.example.com/belrazo", store.getDataString());
        assertTrue(prompt.isShowing());
        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
    }

    @Test
    public void offWifiTheUpgradeMayBePutOff() throws InterruptedException {
        onWifi(false);
        AlertDialog prompt = homeScreenPrompt();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Required_update_available), title(prompt));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HostApp.idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void theDataUpgradeScreenHoldsTheUserUntilNoUpgradeRuns() {
        ActivityController<DataUpgradingActivity> screen = Robolectric.buildActivity(DataUpgradingActivity.class,
                DataUpgradingActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.get().isFinishing());
    }
}
