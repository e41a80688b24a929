/*
 * Presenter behind SetNewPasswordFragment that turns the login interactor's config into password
 * rules and submits new passwords. attachView must come first, since it creates the interactor
 * every other method calls. Each request's callback checks view for null before touching it, so a
 * response that arrives with no attached view is dropped. The code path reports failures through
 * showUpdateError and the token path through showResetError.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SetNewPasswordPresenterImpl extends BasePresenter<SetNewPasswordView, Void> implements SetNewPasswordPresenter {
    private static final String TAG = "SetNewPasswordPresenter";

    private UserInteractor loginInteractor;

    @Override
    public void loadPasswordRules() {
        // Rules are added in a fixed order (character, lowercase, uppercase, digit, special), and
        // only when their count is above zero. For example, a config with character 8, lowercase 0
        // and digit 1 yields two rules: character 8, then digit 1.
        loginInteractor.getConfig(new ResultCallback<ResponseData>() {
            @Override
            public void onCompleted(ResponseData config) {
                // A null config sends no rules to the view, and neither does a failed fetch, since
                // onError is empty.
                if (config != null) {
                    List<PasswordRule> rules = new ArrayList<PasswordRule>();
                    if (config.hasKey("character")) {
                        PasswordRule rule = new PasswordRule("character", config.getInt("character"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }
                    if (config.hasKey("lowercase")) {
                        PasswordRule rule = new PasswordRule("lowercase", config.getInt("lowercase"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }
                    if (config.hasKey("uppercase")) {
                        PasswordRule rule = new PasswordRule("uppercase", config.getInt("uppercase"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }
                    if (config.hasKey("digit")) {
                        PasswordRule rule = new PasswordRule("digit", config.getInt("digit"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }
                    // The special rule needs both a count and a non-empty set of allowed
                    // characters, which it carries as a third argument. A count with an empty
                    // character list is dropped.
                    if (config.has("special") && config.has("special_characters")
                            && (!IdUtils.isEmpty(config.getString("special_characters")))) {
                        PasswordRule rule = new PasswordRule("special", config.getInt("special"), config.getString("special_characters"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }

                    if (view != null) {
                        view.showPasswordRules(rules);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void resetPasswordWithCode(String account, boolean isPhoneNumber, String verificationCode, String newPassword) {
        // Logs the account and mode but not the code or the new password.
        Log.d(TAG, "resetPassword(), account={}, isPhoneNum={}",
                account, isPhoneNumber);
        if (view != null) {
            view.showProgress();
        }

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "resetPassword onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.showPasswordUpdated();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "resetPassword onError, errorCode={}, message={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showUpdateError(errorCode, errorMessage);
                }
            }
        };

        // Both outcomes hide the progress shown above. Failures go to showUpdateError, which
        // handles the session-expired code.
        loginInteractor.resetPassword(account, isPhoneNumber, verificationCode, newPassword, callback);
    }

    @Override
    public void resetPasswordWithToken(String token, String newPassword) {
        Log.d(TAG, "resetPassword() with token");
        if (view != null) {
            view.showProgress();
        }

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "resetPassword onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.showPasswordUpdated();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "resetPassword onError, errorCode={}, message={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showResetError(errorCode, errorMessage);
                }
            }
        };

        // The token and the new password go together to verifyCode. Failures go to showResetError,
        // which treats several codes as an invalid link.
        loginInteractor.verifyCode(token, newPassword, callback);
    }

    /**
     * Creates the interactor anew on each attach; loadPasswordRules and both reset methods use it.
     */
    @Override
    public void attachView(SetNewPasswordView view) {
        super.attachView(view);
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void initialize(Void entity) {
    }
}
