package com.belrazo.mepwl;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Signing in without typing the password (A5, A6) on the phone stand-in: the org's sign-in
 * provider handing its token back to the app, and a fingerprint in place of the password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Rule
    public PaidHome paid = new PaidHome();

    /**
     * A5: the sign-in provider sends the user back with moxo://?action=login&token=, also to the
     * closed app (a cold start): signed in, home.
     */
    @Test
    public void ssoTokenLinkSignsIn() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.back();
            assertNull(device.screen(), device.top());
            device.link("moxo://?action=login&token=" + MxBinderSdkCoreWrapper.ssoToken("alice@example.com"));
            assertTrue(MEPClient.isLinked());
            assertTrue(device.screen(), device.top() instanceof MainActivity);
        }
    }

    /** A6: the password login is kept behind the fingerprint; after logging out the finger logs in. */
    @Test
    public void fingerprintLogsInWithTheKeptCredentials() throws Exception {
        ShadowFingerprintManager sensor = extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            touchSensor(device);
            assertTrue(device.screen(), device.top() instanceof MainActivity);
            device.tap("Account");
            device.tap("profile_logout");
            device.tap("Log Out");
            device.tap("btn_login");
            device.tap("login_continue");
            device.tap("login_fingerprint");
            touchSensor(device);
            assertTrue(MEPClient.isLinked());
            assertTrue(device.screen(), device.top() instanceof MainActivity);
        }
    }

    /** The user touches the fingerprint sensor while the system prompt is up. */
    private static void touchSensor(Device device) throws Exception {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        device.clock(0);
    }
}
