/*
 * Navigation calls that the forgot-password fragments make on their host activity: sign-up,
 * account verification, the password screen and contact us.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.model.entity.OrgUser;

public interface ForgotPasswordNavigator {
    void showAccountSignUp(String account, boolean isPhoneNum, String verificationCode);


    void showVerifyAccount(OrgUser user, boolean isPhoneNum, String verificationCode);

    void showPasswordScreen(String account, boolean isPhoneNum, boolean resentVerification);

    void showContactUs();
}
