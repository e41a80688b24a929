/*
 * Callbacks a password settings screen implements so its presenter can show errors by code,
 * account info with an SSO user, and the result of each step.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgUser;

public interface PasswordSettingsView extends BaseView {
    void showError(int errorCode);
    void showAccountInfo(String email, OrgUser ssoUser);
    void showEmptyState();
    void clearInputs();
    void showEmailSent();
    void showVerificationCode();
    void showInvalidLink();
    void showPasswordChanged();
    void showChangeEmailForm();

    public void showPhoneVerification();
}
