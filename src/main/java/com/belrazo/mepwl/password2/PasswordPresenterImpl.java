/*
 * Sends the password screen's login and sign-up requests through one login UserInteractor and
 * reports the results to an attached PasswordView. attachView stores the view and fetches password
 * rules, while detachView and cleanup null it. Callbacks check for a null view before updating it,
 * so late responses are dropped. The signUp flag, set by submitSignUp, submitLogin and
 * setLoginAccount, decides which interactor call each request makes. Registration paths end in
 * doLogin, which links by phone or email and, when binderId is set, joins that group before
 * navigating. In most callbacks, error 3000 hands the view a Runnable that repeats the same
 * request.
 */
package com.belrazo.mepwl.password2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

class PasswordPresenterImpl implements PasswordPresenter {

    private static final String TAG = "PasswordPresenterImpl";

    private final UserInteractor loginInteractor =
            InteractorFactory.getInstance().makeLoginInteractor();

    /**
     * Null until attachView and again after detachView or cleanup.
     */
    private PasswordView view;

    /**
     * Set only by the three-argument constructor and sent as the token to createUser in
     * signUpWithEmail.
     */
    private String accountId;
    /**
     * Only the three-argument constructor sets this, and signUpWithEmail reads its email and
     * phone, so that method needs this constructor.
     */
    private OrgUser user;

    /**
     * Set by both constructors, from the email argument in the first. It is sent with
     * setNotificationLevel, setUserRole and registerUser, and when non-empty after login it is the
     * group joinGroup joins.
     */
    private String binderId;
    private String referralCode;
    /**
     * Holds what setLoginAccount, submitLogin or submitSignUp last stored; the two submit methods
     * store their password argument here. It is the first argument of most interactor calls.
     */
    private String account;
    /**
     * Chooses between setNotificationLevel and setUserRole, between getUserByEmail and
     * getUserByToken, and which slot of showExistingAccount receives account.
     */
    private boolean signUp;

    /**
     * Set only when the group join reports openBinder; otherwise it stays null.
     */
    private String chatId;

    /**
     * Used for the email sign-up path; referralCode, account and signUp keep their defaults of
     * null, null and false.
     */
    PasswordPresenterImpl(String token, OrgUser user, String email) {
        this.accountId = token;
        this.user = user;
        this.binderId = email;
    }

    /**
     * Used for the login and sign-up paths; user and accountId stay null.
     */
    PasswordPresenterImpl(String binderId, String referralCode, String account, boolean signUp) {
        this.binderId = binderId;
        this.referralCode = referralCode;
        this.account = account;
        this.signUp = signUp;
    }

    @Override
    public boolean isAccountLocked() {
        // Read from the current session user, not from any state this presenter keeps.
        return CoreSdk.getInstance().getSession().getCurrentUser().isAccountLocked();
    }

    @Override
    public void attachView(PasswordView view) {
        this.view = view;
        // Rules are requested each time a view attaches, and a result that arrives after the view
        // is gone is dropped.
        loadPasswordRules();
    }

    @Override
    public void signUpWithEmail(final String firstName, final String lastName, final String code, final String note, final String password) {
        // Email and phone come from the constructor's user. The third parameter is used as code in
        // both createUser and the retry.
        String email = user.getEmail();
        String phone = user.getPhoneNumber();
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // Logs in with the email when it is non-empty and otherwise with the phone, with
                // usePhone set to the opposite. For example, an empty email sends the phone number
                // with usePhone true. firstName becomes doLogin's firstName.
                boolean useEmail = !TextUtils.isEmpty(email);
                String account = useEmail ? email : phone;
                doLogin(account, !useEmail, firstName, password);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // Error 3000 retries the whole sign-up with the same arguments, 2070 maps to
                // showTermsRequired, 409 to showEmailInUse, and any other code to a generic error.
                switch (errorCode) {
                    case 3000:
                        view.retryLater(() ->
                                PasswordPresenterImpl.this.signUpWithEmail(firstName, lastName, code, note, password)
                        );
                        break;
                    case 2070:
                        view.showTermsRequired();
                        break;
                    case 409:
                        view.showEmailInUse();
                        break;
                    default:
                        view.showError();
                }
            }
        };
        if (view != null) {
            view.showProgress();
        }
        // The progress shown above is not hidden on success here; it stays up until doLogin's
        // callback hides it.
        loginInteractor.createUser(email, phone, firstName, accountId, lastName, code, note, null, callback);
    }

    @Override
    public void submitLogin(String password) {
        // Clearing signUp makes submitPassword take the setUserRole branch. The password travels
        // only through the account field.
        signUp = false;
        this.account = password;
        submitPassword();
    }

    @Override
    public void signUpWithDetails(String note, String firstName, String lastName, String companyName, String code, String password) {
        if (view != null) {
            view.showProgress();
        }
        // join true routes to updateAccount, the only path that sends companyName and
        // referralCode. Progress stays shown until a registration error or doLogin's result.
        registerAndLogin(true, code, firstName, lastName, companyName, note, password);
    }

    @Override
    public void setLoginAccount(String account) {
        // Only stores the account and forces login mode; no request is made.
        this.account = account;
        signUp = false;
    }

    @Override
    public void confirmSetup() {
        if (view != null) {
            view.showProgress();
        }
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // onSetupDone runs first, and then the mode picks the next screen: sign-up moves
                // to the next sign-up step, while login finishes.
                PasswordPresenterImpl.this.view.onSetupDone();
                if (signUp) {
                    PasswordPresenterImpl.this.view.navigateSignUpNext();
                } else {
                    PasswordPresenterImpl.this.view.finishLogin();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // onSetupDone and onRequestDone run after every error, including 3000, whose retry
                // Runnable re-runs confirmSetup in full.
                switch (errorCode) {
                    case 3000:
                        view.retryLater(PasswordPresenterImpl.this::confirmSetup);
                        break;
                    default:
                        view.showError();
                }

                view.onSetupDone();
                view.onRequestDone();
            }
        };
        // Same branch as submitPassword: sign-up sets the notification level and login sets the
        // user role, both with value 1 and binderId.
        if (signUp) {
            loginInteractor.setNotificationLevel(account, binderId, 1, callback);
        } else {
            loginInteractor.setUserRole(account, binderId, 1, callback);
        }
    }

    @Override
    public void submitSignUp(final String password) {
        // Sets sign-up mode and keeps the password in account before taking the shared submit
        // path.
        signUp = true;
        this.account = password;
        submitPassword();
    }

    @Override
    public void cleanup() {
        // Has the same effect as detachView.
        view = null;
    }

    @Override
    public void checkAccountStatus(final String email) {
        if (view != null) {
            view.showProgress();
        }
        ResultCallback<OrgUser> callback = new ResultCallback<OrgUser>() {
            @Override
            public void onCompleted(OrgUser user) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // A null user is passed on as showUserStatus(null).
                if (user == null) {
                    view.showUserStatus(null);
                    return;
                }
                // The order sets priority: a user who needs verification goes to verify even if
                // also deactivated. An active account fills the first slot of showExistingAccount
                // when logging in and the second when signing up.
                if (user.needsVerification()) {
                    view.navigateToVerify(signUp);
                } else if (user.isDeactivated()) {
                    view.showUserStatus(user);
                } else {
                    view.showExistingAccount(signUp ? null : account, signUp ? account : null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // 400 and 2070 show retry delays of 100 and 200. 3000 schedules a repeat of this
                // email check and shows a delay of 0, as the generic error branch also does.
                switch (errorCode) {
                    case 400:
                        view.showRetryDelay(100);
                        break;
                    case 2070:
                        view.showRetryDelay(200);
                        break;
                    case 3000:
                        view.retryLater(() ->
                                PasswordPresenterImpl.this.checkAccountStatus(email)
                        );
                        view.showRetryDelay(0);
                        break;
                    default:
                        view.showError();
                        view.showRetryDelay(0);
                        break;
                }
            }
        };
        // Sign-up looks the user up by email and login by token, with account passed first either
        // way.
        if (signUp) {
            loginInteractor.getUserByEmail(account, email, callback);
        } else {
            loginInteractor.getUserByToken(account, email, callback);
        }
    }

    @Override
    public void loginWithDetails(String note, String firstName, String lastName, String code, String password) {
        if (view != null) {
            view.showProgress();
        }
        // join false routes to registerUser with binderId, and companyName is not sent on this
        // path.
        registerAndLogin(false, code, firstName, lastName, null, note, password);
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    @Override
    public boolean isSignUpMode() {
        return signUp;
    }

    @Override
    public boolean isPhoneVerified() {
        // Read from the current session user each call.
        return CoreSdk.getInstance().getSession().getCurrentUser().isPhoneVerified();
    }

    /**
     * Builds the rules in a fixed order: character, lowercase, uppercase, digit, special. Only
     * keys that are present with a count above zero are kept, so {character: 8, digit: 0} yields
     * one character rule. The special rule also needs a non-empty special_characters string.
     * Errors are ignored, leaving the view without rules.
     */
    private void loadPasswordRules() {
        loginInteractor.getConfig(new ResultCallback<ResponseData>() {
            @Override
            public void onCompleted(ResponseData result) {
                if (result == null) {
                    return;
                }
                List<PasswordRule> rules = new ArrayList<>();
                if (result.has("character")) {
                    PasswordRule rule = new PasswordRule("character", result.getInt("character"));
                    if (rule.getCount() > 0) {
                        rules.add(rule);
                    }
                }
                if (result.has("lowercase")) {
                    PasswordRule rule = new PasswordRule("lowercase", result.getInt("lowercase"));
                    if (rule.getCount() > 0) {
                        rules.add(rule);
                    }
                }
                if (result.has("uppercase")) {
                    PasswordRule rule = new PasswordRule("uppercase", result.getInt("uppercase"));
                    if (rule.getCount() > 0) {
                        rules.add(rule);
                    }
                }
                if (result.has("digit")) {
                    PasswordRule rule = new PasswordRule("digit", result.getInt("digit"));
                    if (rule.getCount() > 0) {
                        rules.add(rule);
                    }
                }
                if (result.has("special") && result.has("special_characters") && !IdUtils.isEmpty(result.getString("special_characters"))) {
                    PasswordRule rule = new PasswordRule("special", result.getInt("special"),
                            result.getString("special_characters"));
                    if (rule.getCount() > 0) {
                        rules.add(rule);
                    }
                }
                // An empty list is still delivered when every count is missing or zero; only a
                // null result skips the view.
                if (view != null) {
                    view.showPasswordRules(rules);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // do nothing
            }
        });
    }

    /**
     * Shared by submitLogin and submitSignUp. It reads the account and signUp fields instead of
     * taking parameters, so the 3000 retry sends whatever those fields hold when it runs.
     */
    private void submitPassword() {
        if (view != null) {
            view.showProgress();
        }
        ResultCallback<Void> onSetRole = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // onRegistered fires in both modes; sign-up then moves to the next sign-up step,
                // while login only reports the request done.
                view.onRegistered();
                if (signUp) {
                    view.navigateSignUpNext();
                } else {
                    view.onRequestDone();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // 413 maps to showTooLarge, and onRequestDone follows every error branch.
                switch (errorCode) {
                    case 3000:
                        view.retryLater(PasswordPresenterImpl.this::submitPassword);
                        break;
                    case 413:
                        view.showTooLarge();
                        break;
                    default:
                        view.showError();
                }
                view.onRequestDone();
            }
        };
        if (signUp) {
            loginInteractor.setNotificationLevel(account, binderId, 1, onSetRole);
        } else {
            loginInteractor.setUserRole(account, binderId, 1, onSetRole);
        }
    }

    /**
     * Sends the profile either as an account update (join true) or as a new registration (join
     * false), and on success logs in through doLogin, which hides the progress.
     */
    private void registerAndLogin(final boolean join, final String code, final String firstName,
                                  final String lastName, final String companyName, final String note, final String password) {
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // Arguments pass by position: signUp becomes usePhone and code becomes doLogin's
                // firstName. With signUp true, the link goes through linkWithPhoneNumber2.
                doLogin(account, signUp, code, password);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // 2086 shows a delay of 100, 409 places account by mode as checkAccountStatus
                // does, and 3000 repeats the call with the same arguments, re-reading account and
                // signUp when it runs.
                switch (errorCode) {
                    case 2086:
                        view.showRetryDelay(100);
                        break;
                    case 409:
                        view.showExistingAccount(signUp ? null : account,
                                signUp ? account : null);
                        break;
                    case 2070:
                        view.showTermsRequired();
                        break;
                    case 3000:
                        view.retryLater(() ->
                                PasswordPresenterImpl.this.registerAndLogin(
                                        join, code, firstName, lastName, companyName, note, password)
                        );
                        break;
                    default:
                        view.showError();
                }
            }
        };
        if (join) {
            loginInteractor.updateAccount(account, signUp, code, firstName, lastName,
                    companyName, referralCode, note, callback);
        } else {
            loginInteractor.registerUser(account, signUp, code, firstName, lastName,
                    binderId, note, callback);
        }
    }

    /**
     * Links the session by phone or by email with the password, passing true unchanged. On
     * success, a non-empty binderId triggers the group join before navigation, while a null or
     * empty one navigates at once. A 3000 retry repeats the link with the same arguments.
     */
    private void doLogin(String account, final boolean usePhone, final String firstName,
                         final String password) {
        ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                if (!TextUtils.isEmpty(binderId)) {
                    joinBinder();
                } else {
                    view.navigateNext();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                switch (errorCode) {
                    case 3000:
                        view.retryLater(() ->
                                PasswordPresenterImpl.this.doLogin(account, usePhone, firstName, password)
                        );
                        break;
                    default:
                        view.showError();
                }
            }

            // After login, join the binder this presenter was opened for before moving on
            private void joinBinder() {
                // Self invite, opened binder, created chat and found contact each end in
                // navigateNext. Only openBinder first records the id in chatId for getChatId.
                GroupJoinHandler.joinGroup(binderId, new GroupJoinHandler.JoinCallback() {
                    @Override
                    public void onSelfInvite() {
                        if (view != null) {
                            view.navigateNext();
                        }
                    }

                    @Override
                    public void openBinder(String binderId) {
                        chatId = binderId;
                        onSelfInvite();
                    }

                    @Override
                    public void showProgress() {
                        if (view != null) {
                            view.showProgress();
                        }
                    }

                    @Override
                    public void hideProgress() {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onChatCreated(UserRelation userRelation) {
                        onSelfInvite();
                    }

                    @Override
                    public void onContactFound(UserRelation userRelation) {
                        onSelfInvite();
                    }

                    @Override
                    public void onError(int errorCode) {
                        // A join failure shows a generic error and does not navigate.
                        Log.e("dana", "onError==errorCode="+errorCode);
                        if (view != null) {
                            view.showError();
                        }
                    }
                });
            }
        };
        if (usePhone) {
            MepClientInternal.linkWithPhoneNumber2(account, firstName, password, true, callback);
        } else {
            MepClientInternal.linkWithEmail2(account, firstName, password, true, callback);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(Void result) {

    }
}
