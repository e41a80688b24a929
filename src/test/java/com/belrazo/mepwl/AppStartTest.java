package com.belrazo.mepwl;

import android.app.NotificationManager;
import android.content.Context;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.fcm.GoogleWLApp;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The app's start and login (A1-A4) on the phone stand-in: the Application of the manifest, the
 * launcher activity with window focus, taps and typing as a user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A1 + A2 + A3: the SDK is set up, the splash goes to the welcome page (nobody signed in). */
    @Test
    public void startShowsTheWelcomePage() throws Exception {
        try (Device device = Device.boot(System.out)) {
            GoogleWLApp app = (GoogleWLApp) device.getApplication();
            assertEquals(app.getString(R.string.moxo_base_domain), ChatClientDelegateImpl.getInstance().getBaseDomain());
            assertSame(app, MepClientInternal.getErrorCallback());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            String channel = app.getString(R.string.notification_channel_id);
            assertNotNull(nm.getNotificationChannel(channel));
            assertNotNull(nm.getNotificationChannel(channel + "(HIGH)"));

            String screen = device.screen();
            assertTrue(screen, device.top() instanceof OnBoardingActivity);
            assertTrue(screen, screen.contains("btn_login") && screen.contains("Scan QR Code"));
            // site-name mode: sign-up is offered through invitations only
            assertFalse(screen, screen.contains("unlocking_signup"));
        }
    }

    /** A4 + A2: email login reaches home; started again, the app goes straight home. */
    @Test
    public void loginWithEmailReachesHome() throws Exception {
        // a paid org: home is not covered by the billing sheet
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        try {
            try (Device device = Device.boot(System.out)) {
                logIn(device, "alice@example.com", "alice-pass");
                assertTrue(MEPClient.isLinked());
                assertTrue(device.screen(), device.top() instanceof MainActivity);
            }
            // the task is gone, the process lives on: the launcher starts the splash again
            try (Device device = Device.boot(System.out)) {
                assertTrue(device.screen(), device.top() instanceof MainActivity);
            }
        } finally {
            MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        }
    }

    /** A4: a wrong password keeps the login page and says so. */
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        try (Device device = Device.boot(System.out)) {
            logIn(device, "alice@example.com", "wrong");
            assertFalse(MEPClient.isLinked());
            assertTrue(device.top() instanceof OnBoardingActivity);
            assertTrue(device.screen().contains("Incorrect Email Or Password"));
        }
    }

    /** A4: a site name whose org cannot be reached keeps the site page and says so. */
    @Test
    public void unknownSiteShowsTheError() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.tap("btn_login");
            device.type("login_site_name", "acme");
            device.tap("login_continue");
            String screen = device.screen();
            assertTrue(screen, screen.contains("login_continue") && screen.contains("\"Incorrect site name\""));
        }
    }

    /** A4: the phone number form logs in with the number. */
    @Test
    public void loginWithPhoneNumber() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.tap("btn_login");
            device.tap("login_continue");
            device.tap("Phone Number");
            device.type("phone_number_view_login", "+12025550101");
            device.type("login_password", "alice-pass");
            device.tap("login_button");
            assertTrue(MEPClient.isLinked());
            assertTrue(device.top() instanceof MainActivity);
        }
    }

    public static void logIn(Device device, String email, String password) throws Exception {
        logIn(device, "", email, password);
    }

    /** The login taps on the named site ("host:port/path"; empty: the app's own server). */
    public static void logIn(Device device, String site, String email, String password) throws Exception {
        // the add-account screen opens at the site form
        if (!(device.top() instanceof AddAccountActivity)) {
            device.tap("btn_login");
        }
        if (!site.isEmpty()) {
            device.type("login_site_name", site);
        }
        device.tap("login_continue");
        device.type("login_email", email);
        device.type("login_password", password);
        device.tap("login_button");
    }
}
