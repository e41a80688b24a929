package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * The forgot-password screen: a code was sent to the given address, or sending failed.
 */
public interface ForgotPasswordView extends BaseView {
    void showVerificationCodeSent(String account, boolean isPhoneNumber);

    void showError(int errorCode);
}
