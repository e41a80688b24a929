/*
 * Declares the presenter operations the add-account screen uses: setting and checking domains,
 * reading SSO status and the current LoginState, token, email and phone login, and logout with an
 * account listener.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.mepsdk.account.AccountManager;

public interface AddAccountPresenter extends Presenter<AddAccountView, String> {

    void setInitialDomain(String domain);

    void initDomain(String domain);

    LoginState getLoginState();

    void setDomain(String domain);

    boolean isSsoEnabled();

    void checkDomain(String domain);

    void loginWithToken(String domain, String userId, String token, boolean showProgress);

    void loginWithEmail(String domain, String email, String password, String clientId, boolean showProgress, boolean remember);

    void logOut(String logoutBaseDomain, final AccountManager.AccountListener listener);

    void loginWithPhone(String domain, String phoneNumber, String password, String clientId, boolean remember);

    void setBaseDomain(String domain);
}
