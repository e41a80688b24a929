/*
 * Contract the password screen uses to drive login and sign-up: submitting a password, registering
 * or updating account details, checking an account's status and confirming setup. It also exposes
 * the current mode, lock and phone-verification flags, and the chat id a join produced.
 */
package com.belrazo.mepwl.password2;

import com.belrazo.binder.core.mvp.Presenter;

public interface PasswordPresenter extends Presenter<PasswordView, Void> {

    void signUpWithEmail(String firstName, String lastName, String companyName, String note, String password);

    void submitLogin(String password);

    void signUpWithDetails(String note, String firstName, String lastName, String companyName, String code, String password);

    void setLoginAccount(String account);

    void confirmSetup();

    void submitSignUp(String password);

    void checkAccountStatus(String email);

    void loginWithDetails(String note, String firstName, String lastName, String code, String password);

    boolean isAccountLocked();

    String getChatId();

    boolean isSignUpMode();

    boolean isPhoneVerified();
}
