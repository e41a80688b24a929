package com.belrazo.mepwl;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.console.Device;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Links opened on the phone (A11, A21): the system hands https links of the app's server to
 * MoxoSchemeActivity, which routes them to their handler.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    private static final String SERVER = "https://belrazo.localhost:8443";

    @Rule
    public PaidHome paid = new PaidHome();

    /** A11: a meet link without its session code is not recognised; dismissing goes back. */
    @Test
    public void meetLinkWithoutSessionCodeIsInvalid() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.link(SERVER + "/meet?action=join");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof MXAlertDialog && screen.contains("We could not recognize this link"));
            device.tap("Dismiss");
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
        }
    }

    /** A11: the link of the seed's transaction opens it for its member. */
    @Test
    public void transactionLinkOpensTheTransaction() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.link(SERVER + "/applink/binder?action=view&id=board-2&transaction_id=1");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof TransactionDetailActivity && screen.contains("Car loan"));
        }
    }

    /** A21: a sign-up link whose token the server does not know opens the invalid link page. */
    @Test
    public void registerLinkWithUnknownTokenOpensTheInvalidLinkPage() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.link(SERVER + "/orgjoin?action=register&token=bogus");
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof MXStackActivity && screen.contains("invalid_link_button"));
        }
    }
}
