package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D10 on the phone stand-in: Forgot password mails a code and a change-password link; a wrong code
 * leaves the password as it was; the link opens the new-password screen with the org's password
 * rules, sets the password once, and is an invalid link after that. (The mailed code: PasswordJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SetNewPasswordTest {
    private static final String EMAIL = "bob@example.com";

    private Device device;

    @Before
    public void forgotPassword() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        device.tap("btn_login");
        device.tap("login_continue");
        device.tap("text_forget_password");
        device.type("et_forgot_password_email", EMAIL);
        device.tap("btn_forgot_password_send");
    }

    @After
    public void switchOff() {
        device.close();
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void aWrongCodeLeavesThePasswordAsItWas() throws Exception {
        device.type("verify_code_input", "000000".equals(MxBinderSdkCoreWrapper.verificationCode(EMAIL)) ? "111111" : "000000");
        assertFalse(device.screen(), device.screen().contains("edit_set_new_password"));
        device.close();
        device = Device.boot(System.out);
        AppStartTest.logIn(device, EMAIL, "bob-pass");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
    }

    @Test
    public void theMailedLinkSetsThePasswordOnceUnderTheOrgsRules() throws Exception {
        String link = "https://belrazo.localhost:8443/applink/user?action=changepass&token=" + MxBinderSdkCoreWrapper.mailedToken(EMAIL);
        device.link(link);
        assertTrue(device.screen(), device.top() instanceof SetNewPasswordActivity);
        // the org's two rules (the empty ones are not shown)
        assertEquals(2, ((ListView) device.top().findViewById(R.id.password_rules_set_new_password)).getAdapter().getCount());
        device.type("edit_set_new_password", "link-pass-1");
        device.tap("btn_set_new_password_change");

        device.link(link);
        assertTrue(device.screen(), device.screen().contains("nvalid"));
    }
}
