package com.belrazo.mepwl.login;

import com.belrazo.binder.base.mvp.Presenter;
import com.belrazo.mepsdk.account.AccountManager;

public interface AddAccountPresenter extends Presenter<AddAccountView, String> {

    void setInitialDomain(String domain);

    void setLoginToken(String token);

    LoginState getLoginState();

    void setDomain(String domain);

    boolean isSsoEnabled();

    void checkDomain(String domain);

    void loginUser(String identifier, String password, String domain, boolean ssoEnabled);

    void login(String identifier, String password, String domain, String locale, boolean needCustomCompanyId, boolean ssoEnabled);

    void logOut(String logoutBaseDomain, final AccountManager.AccountListener listener);

    void loginWithSso(String userId, String extId, String relayState, String token, boolean fingerPrintEnable);
}
