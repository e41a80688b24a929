package com.belrazo.mepwl.onboarding.unlock;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * An interface for un-locking the domain
 *
 */
public interface UnlockPresenter extends Presenter<UnlockView, String> {

    /**
     * The last flag is received by the implementation as remember and passed on to the link call.
     */
    void login(String domain, String user, String password, String deviceId,
               boolean showProgress, boolean emailOnly);

    void loginWithAccessToken(String domain, String user, String accessToken,
               boolean showProgress);
    /**
     * Refreshes the theme, then hands the org key to the view through showOrgId.
     */
    void fetchMockOrgId2();

    void loginWithPhoneNumber(String domain, String phoneNumber, String password,
                      String deviceId, boolean remember);

    /**
     * The server domain the screen logs in to: a session is joined for it and its org loaded.
     */
    void setBaseDomain(String domain);

}
