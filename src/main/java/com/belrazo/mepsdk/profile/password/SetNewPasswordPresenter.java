/*
 * Contract driven by SetNewPasswordFragment: load the password rules, then reset with either an
 * account plus verification code or a token.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.Presenter;

public interface SetNewPasswordPresenter extends Presenter<SetNewPasswordView, Void> {
    void loadPasswordRules();
    void resetPasswordWithCode(String account, boolean isPhoneNumber, String verificationCode, String newPassword);
    void resetPasswordWithToken(String token, String newPassword);
}
