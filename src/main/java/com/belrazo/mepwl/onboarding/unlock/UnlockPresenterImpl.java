/*
 * Drives the unlock screen's sign-in. It points the SDK at a server domain, then links the account
 * by email and password, by phone number and SMS code, or by access token, and reports progress
 * and results to the attached view. setBaseDomain must run first, because it creates the
 * JoinSession through which the email and phone logins start their link step; without it those two
 * methods skip the link. The access-token path and fetchMockOrgId2 do not use the session. Every
 * callback checks view for null first, so a result that arrives while no view is attached is
 * dropped.
 */
package com.belrazo.mepwl.onboarding.unlock;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * Implementation of {@link UnlockPresenter}
 *
 */
public class UnlockPresenterImpl extends BasePresenter<UnlockView, String> implements
        UnlockPresenter, JoinSession.JoinSessionListener {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "UnlockingPresenterImpl";

    /**
     * Created by setBaseDomain with this presenter as listener and 10 as its second argument.
     * login and loginWithPhoneNumber start their link actions through it and skip that step while
     * it is still null.
     */
    private JoinSession sessionTask;

    @Override
    public void attachView(UnlockView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Readiness and cancellation of the join session cause no change on the view.
     */
    @Override
    public void onReady() {

    }

    @Override
    public void onCancelled() {
    }

    /**
     * Only a failed connection is handled: progress is hidden and the fixed code 3000 is passed to
     * showLoginError2 with false. A successful connect needs nothing here, because the login
     * actions report their own results through their callbacks.
     */
    @Override
    public void onConnectResult(boolean isConnected) {
        if (!isConnected) {
            if (view != null) {
                view.hideProgress();
                view.showLoginError2(3000, false);
            }
        }
    }

    /**
     * Replaces any earlier session with a new one on each call. It starts that session with an
     * action that loads the org group without a result callback, so nothing from this step reaches
     * the view.
     */
    @Override
    public void setBaseDomain(String domain) {
        sessionTask = new JoinSession(this, 10);
        if (sessionTask != null) {
            sessionTask.start(new BaseAction<String, Void>(null) {

                @Override
                public void execute(final String domain) {
                    CoreSdk.getInstance().getGroupManager().loadGroup(null);
                }

                // run just forwards to execute, so the same work happens whichever of the two the
                // session calls; the login actions below do the same.
                public void run(final String domain) {
                    execute(domain);
                }
            }, null);
        }
    }

    /**
     * Logs in with the given user and password on the domain.
     */
    @Override
    public void login(String domain, final String user, final String password, final String deviceId,
                     final boolean showProgress, final boolean remember) {
        // Progress is shown only when the caller asks, but both callbacks below call hideProgress
        // whether or not it was shown.
        if (view != null && showProgress) {
            view.showProgress();
        }

        Log.i(TAG, "login: baseDomain={}", domain);

        // StringUtils.isEmpty is true for both null and "", so either value skips setupDomain2 and
        // leaves the domain set up earlier in place.
        if (!StringUtils.isEmpty(domain)) {
            MEPClient.setupDomain2(domain, ContactUsConfig.createLinkConfig());
        }

        // The link step runs only through the session made by setBaseDomain; if that was never
        // called, this method ends after the domain setup above.
        if (sessionTask != null) {
            sessionTask.start(new BaseAction<String, Void>(null) {

                @Override
                public void execute(final String domain) {
                    MepClientInternal.linkWithEmail2(user, password, deviceId, remember,
                            new ApiCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {
                                    Log.i(TAG, "onCompleted()");
                                    if (view != null) {
                                        view.hideProgress();
                                        view.onLoginAction(true);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                                    if (view != null) {
                                        view.hideProgress();
                                        // Error code 6 hides progress but shows no error. Every
                                        // other code goes to showLoginError2 with false, where the
                                        // phone login passes true.
                                        if (errorCode != 6)
                                            view.showLoginError2(errorCode, false);
                                    }
                                }
                            });
                }

                public void run(final String domain) {
                    execute(domain);
                }
            }, null);
        }
    }

    /**
     * login with access token
     */
    @Override
    public void loginWithAccessToken(String domain, final String user, final String accessToken,
            final boolean showProgress) {
        Log.d(TAG, "login: baserDomain={}, user={}", domain, user);

        if (view != null && showProgress) {
            view.showProgress();
        }

        if (!StringUtils.isEmpty(domain)) {
            MEPClient.setupDomain2(domain, ContactUsConfig.createLinkConfig());
        }

        // Unlike the other two logins, this calls the SDK directly without the join session, so it
        // does not depend on setBaseDomain having run.
        MEPClient.linkWithAccessToken(accessToken, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void arg0) {
                if (view != null) {
                    view.hideProgress();
                    // On success the view gets the user and token back instead of onLoginAction,
                    // and the next step is left to it.
                    view.onSsoUserFound(user, accessToken);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    // Here code 6 is not silent as in the other logins; it sends the user to the
                    // SSO login URL instead of showing an error.
                    if (errorCode == 6)
                        view.openSsoLoginUrl();
                    else view.showLoginError2(errorCode, false);
                }

            }
        });
    }

    @Override
    public void fetchMockOrgId2() {
        //Refresh the theme first
        ThemeManager.getInstance().refresh();
        // The theme refresh is started before the org load. A null result or a missing view shows
        // nothing, and errors are only logged.
        CoreSdk.getInstance().getGroupManager().loadGroup(new ResultCallback<OrgEntity>() {

            @Override
            public void onCompleted(final OrgEntity result) {
                if (result != null && view != null) {
                    view.showOrgId(result.getOrgKey());
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.e(TAG, "fetchMockOrgId(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Same flow as login, but progress is always shown, the link uses the phone number, SMS code
     * and logId, and errors pass true to showLoginError2.
     */
    @Override
    public void loginWithPhoneNumber(String domain, final String phoneNumber, final String smsCode,
                             final String logId, final boolean remember) {
        if (view != null) {
            view.showProgress();
        }

        Log.i(TAG, "loginWithPhoneNumber: baseDomain={}, phoneNumber", domain, phoneNumber);

        if (!StringUtils.isEmpty(domain)) {
            MEPClient.setupDomain2(domain, ContactUsConfig.createLinkConfig());
        }

        if (sessionTask != null) {
            sessionTask.start(new BaseAction<String, Void>(null) {

                @Override
                public void execute(final String domain) {
                    MepClientInternal.linkWithPhoneNumber2(phoneNumber, smsCode, logId, remember,
                            new ApiCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {
                                    Log.i(TAG, "loginWithPhoneNumber onCompleted");
                                    if (view != null) {
                                        view.hideProgress();
                                        view.onLoginAction(true);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "loginWithPhoneNumber onError, errorCode={}, message={}",
                                            errorCode, errorMessage);
                                    if (view != null) {
                                        view.hideProgress();
                                        if (errorCode != 6)
                                            view.showLoginError2(errorCode, true);
                                    }
                                }
                            });
                }

                public void run(final String domain) {
                    execute(domain);
                }
            }, null);
        }
    }
}
