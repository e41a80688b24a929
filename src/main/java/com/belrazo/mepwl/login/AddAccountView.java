/*
 * Declares the callbacks a presenter uses to drive the login screen: login actions and errors,
 * logo loading, SSO visibility and URL opening, auth success, domain check success and finishing
 * the login.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.core.mvp.BaseView;

public interface AddAccountView extends BaseView {
    void onLoginAction(boolean certCheckRequired);

    void loadLogo(String logoUrl);

    void onLoginError(int errCode, String login);

    void updateSsoVisibility(boolean ssoEnabled, boolean viaEmail);

    void openSsoLoginUrl();

    void onAuthSuccess(String identifier, String token);

    void onSsoUserFound(String callback, String login);

    void showLoginError2(int errCode, boolean viaEmail);

    void checkDomainSuccess();

    void finishLogin();
}
