package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D4 + D10 on the phone stand-in: the Account tab's header shows the user and opens the profile;
 * there Change Password mails a code to the account, the code typed in leads to the new password,
 * which the user then signs in with.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private static final String EMAIL = "bob@example.com";

    @Rule
    public PaidHome home = new PaidHome(EMAIL, "bob-pass");

    @Test
    public void theOwnProfileChangesThePasswordWithAMailedCode() throws Exception {
        Device device = home.device;
        device.tap("Account");
        assertTrue(device.screen(), device.screen().contains("profile_name AppCompatTextView \"Bob"));
        device.tap("profile_abstract_group");
        assertTrue(device.screen(), device.top() instanceof ProfileDetailsActivity);

        device.tap("item_change_password");
        assertTrue(device.screen(), device.screen().contains("tv_change_password_account AppCompatTextView \"" + EMAIL + "\""));
        device.tap("btn_change_password_send");
        String code = MxBinderSdkCoreWrapper.verificationCode(EMAIL);
        assertNotNull(code);
        device.type("verify_code_input", code);
        device.type("edit_set_new_password", "changed-pass-1");
        device.tap("btn_set_new_password_change");
        device.back();
        device.back();
        device.tap("profile_logout");
        device.tap("android:button1");
        AppStartTest.logIn(device, EMAIL, "changed-pass-1");
        assertTrue(MEPClient.isLinked());
        assertTrue(device.screen(), device.top() instanceof MainActivity);
    }
}
