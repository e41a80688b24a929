/*
 * Presenter contract for setting a new password: input checks, account loading and the reset
 * request with its token.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.core.mvp.Presenter;

interface SetNewPasswordPresenter extends Presenter<SetNewPasswordView, Void> {
    void resetPassword(String account, String password, String token);

    boolean hasValidInput();

    void loadAccount(String account);

    boolean isReady();
}
