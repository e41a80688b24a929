/*
 * Drives the add-account login screen and reports to the attached view. initDomain and checkDomain
 * load the site's org by domain through the group manager, which sets the phone-login flag, the
 * logo and, for checkDomain, the success or error. The email and phone logins set the domain up
 * and run a login task on the JoinSession built in setBaseDomain, so setBaseDomain must come
 * first. On a successful link the code either finishes at once or, with an invitation token, joins
 * what the token leads to and records it in loginState. Because the view may be detached at any
 * time, calls to it are guarded by null checks.
 */
package com.belrazo.mepwl.login;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * The login screen's presenter: sets the server domain up and loads its org (logo, whether phone
 * numbers log in), links the user by email, phone number or SSO token once the session is
 * connected, and after a login with an invitation QR token opens what the token leads to
 * (LoginState: the chat to open, or the contact now or already connected).
 */
public class AddAccountPresenterImpl extends LoginPresenter implements JoinSession.JoinSessionListener {
    private static final String TAG = "AddAccountPresenterImpl";

    /**
     * Decides the path after a successful link: empty or null finishes at once, anything else goes
     * through joinGroup.
     */
    private final String qrToken;
    /**
     * Filled by the joinGroup callbacks before onLoginFinished, so the view can read it through
     * getLoginState when onLoginAction arrives.
     */
    private final LoginState loginState = new LoginState();
    /**
     * Null until setBaseDomain runs; cleanup tolerates null, but the email and phone logins call
     * it directly.
     */
    private JoinSession sessionTask;
    private String baseDomain;
    /**
     * Read only by the log line in loadOrg.
     */
    private String initialDomain;
    private String domain;
    /**
     * False until an org loads, then overwritten by each successful load.
     */
    private boolean phoneLoginEnabled;

    public AddAccountPresenterImpl(String qrToken) {
        this.qrToken = qrToken;
    }

    @Override
    public void setBaseDomain(String domain) {
        Log.d(TAG, "setBaseDomain: {}", domain);
        baseDomain = domain;
        // Each call replaces the session with a new one whose onReady, onCancelled and
        // onConnectResult events come back to this presenter.
        sessionTask = new JoinSession(this, 10);
    }

    @Override
    public void setInitialDomain(String domain) {
        initialDomain = domain;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * Whether the org lets users log in with a phone number (the email/phone switch shows).
     */
    @Override
    public boolean isSsoEnabled() {
        return phoneLoginEnabled;
    }

    /**
     * The login form shows at once: its org loaded (its domain set up unless a user is signed in).
     */
    @Override
    public void initDomain(String domain) {
        loadOrg(domain, false);
    }

    /**
     * Continue on the site page: the domain is good when its org loads.
     */
    @Override
    public void checkDomain(String domain) {
        loadOrg(domain, true);
    }

    private void loadOrg(String domain, final boolean check) {
        Log.d(TAG, "loadOrg: domain={}, initial={}, check={}", domain, initialDomain, check);
        // A signed-in user stays signed in while adding an account: the site's org is read by its
        // address, and the add-account login names the site itself (AccountViewModel.addAccount)
        if (!MEPClient.isLinked()) {
            setupDomain(domain);
        }
        // Progress shows only on the checkDomain path; initDomain loads quietly.
        if (check && view != null) {
            view.showProgress();
        }
        String url = domain.startsWith("http") ? domain : "https://" + domain;
        CoreSdk.getInstance().getGroupManager().getGroupByDomain(url, new ResultCallback<OrgEntity>() {
            @Override
            public void onCompleted(OrgEntity org) {
                // Stored before the view check, so isSsoEnabled reflects the last loaded org even
                // if the view has gone.
                phoneLoginEnabled = org.isPhoneNumberSignUpEnabled();
                if (view == null) {
                    return;
                }
                // The second argument tells the view whether the phone form should be shown first.
                view.updateSsoVisibility(phoneLoginEnabled, org.isPhoneSignUpPrimary());
                String logo = org.getRectangleLogo();
                if (!TextUtils.isEmpty(logo)) {
                    view.loadLogo(logo);
                }
                // Only checkDomain is told of success; initDomain just updates the switch and
                // logo.
                if (check) {
                    view.hideProgress();
                    view.checkDomainSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "loadOrg: errorCode={}, message={}", errorCode, errorMsg);
                // An initDomain failure is only logged; checkDomain hides progress and shows error
                // 3000.
                if (check && view != null) {
                    view.hideProgress();
                    view.showLoginError2(3000, false);
                }
            }
        });
    }

    private void setupDomain(String domain) {
        this.domain = domain;
        // Setup is skipped for an empty domain and for the domain the client already uses, so
        // logging in twice to the same site sets it up once.
        if (!TextUtils.isEmpty(domain) && !TextUtils.equals(domain, ChatClientDelegateImpl.getInstance().getBaseDomain())) {
            MEPClient.setupDomain(domain, ContactUsConfig.createLinkConfig());
        }
    }

    @Override
    public void loginWithEmail(String domain, String email, String password, String clientId, boolean showProgress,
                               boolean remember) {
        Log.i(TAG, "loginWithEmail: domain={}", domain);
        if (showProgress && view != null) {
            view.showProgress();
        }
        setupDomain(domain);
        // linkCallback(false) makes link errors show as email-form errors.
        sessionTask.start(new NativeLoginTask(this, null, email, password, clientId, remember, linkCallback(false)), null);
    }

    @Override
    public void loginWithPhone(String domain, String phoneNumber, String password, String clientId, boolean remember) {
        Log.i(TAG, "loginWithPhone: domain={}", domain);
        if (view != null) {
            view.showProgress();
        }
        setupDomain(domain);
        // linkCallback(true) makes link errors show as phone-form errors.
        sessionTask.start(new CompanyLoginTask(this, null, phoneNumber, password, clientId, remember, linkCallback(true)),
                null);
    }

    /**
     * Links with an SSO token; the view may then keep the token for fingerprint login.
     */
    @Override
    public void loginWithToken(String domain, final String userId, final String token, boolean showProgress) {
        Log.i(TAG, "loginWithToken: domain={}, user={}", domain, userId);
        if (showProgress && view != null) {
            view.showProgress();
        }
        setupDomain(domain);
        // The token path uses neither the JoinSession nor the invitation token: success goes to
        // onSsoUserFound instead of onLoginAction.
        MEPClient.linkWithAccessToken(token, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.onSsoUserFound(userId, token);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "loginWithToken: errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    // 6: the token is refused; the SSO login starts over.
                    if (errorCode == 6) {
                        view.openSsoLoginUrl();
                    } else {
                        view.showLoginError2(errorCode, false);
                    }
                }
            }
        });
    }

    @Override
    public void logOut(String logoutBaseDomain, AccountManager.AccountListener listener) {
        // Accounts are found by their base domain, so a domain with no stored account never
        // reaches logoutAccount.
        AccountEntity account = AccountManager.getInstance().getAccountByDomain(logoutBaseDomain);
        Log.d(TAG, "logOut: domain={}, account={}", logoutBaseDomain, account);
        if (account != null) {
            AccountManager.getInstance().logoutAccount(account, listener);
        } else {
            // The listener still hears back, with -1 and a message naming the domain.
            listener.onError(-1, "no account for " + logoutBaseDomain);
        }
    }

    @Override
    public void cleanup() {
        if (sessionTask != null) {
            // The pending session is cancelled before the view is dropped.
            sessionTask.cancel();
        }
        detachView();
    }

    /**
     * One callback serves the email and phone logins; the flag changes only how errors are shown.
     */
    private ApiCallback<Void> linkCallback(final boolean byPhoneNumber) {
        return new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "link: completed, qrToken={}", qrToken);
                // The progress from the login stays up through joinGroup and is hidden by
                // onLoginFinished.
                if (TextUtils.isEmpty(qrToken)) {
                    onLoginFinished();
                } else {
                    joinGroup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "link: errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.showLoginError2(errorCode, byPhoneNumber);
                }
            }
        };
    }

    /**
     * After a login with an invitation token: the chat, or the contact, it leads to.
     */
    private void joinGroup() {
        // Every join outcome, errors included, ends in onLoginFinished, so a failed join still
        // completes the login; the progress hooks do nothing because the login's progress is
        // already showing.
        GroupJoinHandler.joinGroup(qrToken, new GroupJoinHandler.JoinCallback() {
            @Override
            public void onSelfInvite() {
                onLoginFinished();
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void onContactFound(UserRelation relation) {
                // The other outcomes leave this field as it was.
                loginState.newAccount = relation;
                onLoginFinished();
            }

            @Override
            public void openBinder(String binderId) {
                loginState.domain = binderId;
                onLoginFinished();
            }

            @Override
            public void onChatCreated(UserRelation relation) {
                loginState.oldAccount = relation;
                onLoginFinished();
            }

            @Override
            public void onError(int errorCode) {
                Log.w(TAG, "joinGroup: errorCode={}", errorCode);
                onLoginFinished();
            }
        });
    }

    private void onLoginFinished() {
        if (view != null) {
            view.hideProgress();
            // The same call closes the screen whether or not a join took place.
            view.onLoginAction(true);
        }
    }

    /**
     * Nothing happens on ready or cancel: the login task started with the session reports through
     * linkCallback.
     */
    @Override
    public void onReady() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onConnectResult(boolean connected) {
        // A connection that succeeds is left to the login task; a failed one hides progress and
        // shows the same 3000 error as a failed domain check.
        if (!connected && view != null) {
            view.hideProgress();
            view.showLoginError2(3000, false);
        }
    }
}
