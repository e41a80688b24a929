package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.console.Device;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A19 on the phone stand-in: the org reports an unpaid subscription (the stand-in's default), so
 * after login the app covers home with the billing-expired sheet; Contact Administrator mails the
 * org's support address, Log Out signs the user out (the welcome page has no sheet).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExpiredFragmentTest {

    @Test
    public void unpaidOrgGetsTheSheetWhichMailsTheAdministratorAndLogsOut() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof MainActivity);
            assertTrue(screen, screen.contains("Your company's account has expired"));

            device.tap("button_billing_expired");
            List<Intent> mails = device.elsewhere();
            assertEquals(Intent.ACTION_SENDTO, mails.get(mails.size() - 1).getAction());
            assertEquals("mailto:support@example.com", mails.get(mails.size() - 1).getData().toString());

            device.tap("button_billing_expired_logout");
            assertFalse(MEPClient.isLinked());
            screen = device.screen();
            assertTrue(screen, device.top() instanceof OnBoardingActivity);
            assertFalse(screen, screen.contains("Your company's account has expired"));
        }
    }
}
