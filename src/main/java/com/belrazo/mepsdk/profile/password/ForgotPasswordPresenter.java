/*
 * Presenter for a forgot-password screen that asks the backend to send a verification code to
 * either an email or a phone number and reports the outcome to an attached ForgotPasswordView.
 * attachView must run first, because it fetches both interactors that getUser and
 * fetchVerificationCode2 use. fetchVerificationCode2 shows progress and picks the email or phone
 * call. A single callback serves both calls: it hides progress, then shows either where the code
 * went or the error code. Password availability is the inverse of the SSO flag.
 */
package com.belrazo.mepsdk.profile.password;

import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class ForgotPasswordPresenter extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordContract {
    private static final String TAG = "ForgotPasswordPresenter";

    /**
     * Set only in attachView, and getUser dereferences it, so calling getUser before attachView
     * throws a NullPointerException.
     */
    private BinderSessionInteractor userInteractor;
    private UserInteractor loginInteractor;

    @Override
    public void initialize(Void entity) {
    }

    @Override
    public OrgMember getUser() {
        return userInteractor.getSettings();
    }

    @Override
    public boolean isUserAuthenticated() {
        return SessionManager.getInstance().isLoggedIn();
    }

    @Override
    public void attachView(ForgotPasswordView view) {
        super.attachView(view);
        userInteractor = SessionManager.getBinderSessionInteractor();
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    protected void showProgress() {
        super.showProgress();
    }

    @Override
    public void fetchVerificationCode2(final String email, final String phone) {

        Log.d(TAG, "fetchVerificationCode() email={}, phoneNum={}", email, phone);
        if (view != null) {
            view.showProgress();
        }

        final boolean phoneMode = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // Shows the value the request was sent with: the phone in phone mode,
                    // otherwise the email.
                    view.showVerificationCodeSent(phoneMode ? phone : email, phoneMode);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchVerificationCode() onError, " +
                        "errorCode={}, message={}", errorCode, errorMessage);

                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode);
                }
            }
        };

        if (!phoneMode) {
            loginInteractor.setUserRole(email, null, 2, callback);
        } else {
            loginInteractor.setNotificationLevel(phone, null, 2, callback);
        }
    }

    @Override
    public boolean isPasswordEnabled() {
        return !SsoHelper.isSsoEnabled();
    }
}
