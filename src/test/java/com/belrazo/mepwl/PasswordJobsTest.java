package com.belrazo.mepwl;

import android.view.View;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up, forgot password and contact us from the login pages (A7-A9) on the phone stand-in: each page covers the
 * one before it, and the login page tells of a password set.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    @Rule
    public PaidHome paid = new PaidHome();

    /** Login -> Forgot password (the page says what it asks for) for this address: the code mailed to it typed in. */
    private static void forgotPassword(Device device, String email) throws Exception {
        device.tap("btn_login");
        device.tap("login_continue");
        device.tap("text_forget_password");
        String page = device.screen();
        assertTrue(page, page.contains("\"Enter your email address or phone number to get a verification code\"")
                && page.contains("et_forgot_password_email BrandingTextInputEditText [Email Address]"));
        // Send lies below the field (and its error line), not over the toolbar
        View send = device.top().findViewById(R.id.btn_forgot_password_send);
        assertTrue(page, send.getTop() >= device.top().findViewById(R.id.layout_forgot_password_email).getBottom());
        device.type("et_forgot_password_email", email);
        device.tap("btn_forgot_password_send");
        device.type("verify_code_input", MxBinderSdkCoreWrapper.verificationCode(email));
    }

    /** A8: the code mailed to the user lets them set a new password, which then logs in. */
    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        try (Device device = Device.boot(System.out)) {
            forgotPassword(device, "alice@example.com");
            // the new-password page covers the code page; its field says what it takes
            String page = device.screen();
            assertTrue(page, !page.contains("verify_code_input")
                    && page.contains("edit_set_new_password TextInputEditText [New Password]"));
            device.type("edit_set_new_password", "new-pass-42");
            device.tap("btn_set_new_password_change");
            // back on the login form, which tells of it: the new password logs in
            assertTrue(device.screen(), device.screen().contains("Your password was successfully updated"));
            device.type("login_email", "alice@example.com");
            device.type("login_password", "new-pass-42");
            device.tap("login_button");
            assertTrue(device.screen(), device.top() instanceof MainActivity);
        }
    }

    /**
     * A8/A9: Forgot password for an address no user has: the mailed code is verified, the org has no default RM, so
     * the guide leads to the contact form, which sends the message to support and goes back to the login page.
     */
    @Test
    public void forgotPasswordOfAnUnknownAddressGuidesToContactUs() throws Exception {
        try (Device device = Device.boot(System.out)) {
            forgotPassword(device, "dora@example.com");
            assertFalse(device.screen(), device.screen().contains("verify_code_input"));
            device.tap("btn_guide_to_contact_us_continue");
            assertTrue(device.screen(), device.top() instanceof ContactUsActivity);
            device.type("et_contact_us_name", "Dora");
            device.type("et_contact_us_email", "dora@example.com");
            device.type("et_contact_us_message", "Please call me");
            device.tap("btn_contact_us_send");
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
        }
    }
    /**
     * A8: Forgot password for an address no user has, in an org with a default RM: the verified code leads to the
     * guide to sign up, which signs the user up through the default RM, signed in in the chat with the RM.
     */
    @Test
    public void forgotPasswordOfAnUnknownAddressGuidesToSignUp() throws Exception {
        try (Device device = Device.boot(System.out)) {
            MxBinderSdkCoreWrapper.setOrgTag("OrgConfig_Default_RM", MxBinderSdkCoreWrapper.qrToken("user-1"));
            forgotPassword(device, "dora@example.com");
            String screen = device.screen();
            assertTrue(screen, screen.contains("You don't have an account with") && screen.contains("btn_guide_to_sign_up_continue"));
            assertFalse(screen, screen.contains("verify_code_input"));
            device.tap("btn_guide_to_sign_up_continue");
            InvitationJobsTest.submitSignUp(device, "Dora-pass-42");
            // signed in, in the chat with the RM the sign-up went through
            assertTrue(MEPClient.isLinked());
            assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        } finally {
            MxBinderSdkCoreWrapper.setOrgTag("OrgConfig_Default_RM", null);
        }
    }
}
