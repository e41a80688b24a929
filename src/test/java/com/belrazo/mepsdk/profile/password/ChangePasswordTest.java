package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * D10: change password from one's own profile: a code is mailed to the account, the code typed in
 * leads to the new password, which the user then signs in with.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private static final String EMAIL = "bob@example.com";

    @Rule
    public HostApp host = new HostApp();

    @Test
    public void theOwnProfileChangesThePasswordWithAMailedCode() {
        host.link(EMAIL, "bob-pass");
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createIntentHidingPassword(RuntimeEnvironment.getApplication(),
                        SessionManager.getInstance().getCurrentUser(), false)).setup().get();
        HostApp.idle();
        profile.findViewById(R.id.item_change_password).performClick();
        Intent next = HostApp.nextStarted();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());

        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        assertEquals(EMAIL, ((TextView) screen.findViewById(R.id.tv_change_password_account)).getText().toString());
        screen.findViewById(R.id.btn_change_password_send).performClick();
        HostApp.idle();
        String code = MxBinderSdkCoreWrapper.verificationCode(EMAIL);
        assertNotNull(code);
        ((EditText) ((ViewGroup) screen.findViewById(R.id.verify_code_input)).getChildAt(0)).setText(code);
        HostApp.idle();

        ((EditText) screen.findViewById(R.id.edit_set_new_password)).setText("changed-pass-1");
        screen.findViewById(R.id.btn_set_new_password_change).performClick();
        HostApp.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.change_password_content).getVisibility());

        host.unlink();
        host.link(EMAIL, "changed-pass-1");
    }
}
