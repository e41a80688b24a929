/*
 * Reads the current user's email and phone number once, in attachView, and derives everything else
 * from those two fields. From them it decides whether a change is possible, which one is the
 * account, and which verification route and next screen submitChange takes. An empty email means
 * the phone route, so a user with both gets the email route.
 */
package com.belrazo.mepsdk.profile.password;

import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.util.Log;

/**
 * Changing the signed-in user's password: the account (the user's email, else the phone number)
 * gets a verification code (code type 2, a password reset), which the screen then checks before
 * the new password is set.
 */
public class PasswordSettingsPresenterImpl extends BasePresenter<PasswordSettingsView, Void> implements PasswordSettingsPresenter {
    private static final String TAG = "PasswordSettings";

    private String email;
    private String phoneNumber;

    @Override
    public void attachView(PasswordSettingsView view) {
        super.attachView(view);
        OrgMember user = SessionManager.getInstance().getCurrentUser();
        email = user == null ? null : user.getEmail();
        phoneNumber = user == null ? null : user.getPhoneNumber();
        // E.g. SSO off, email empty, phone set: the phone number is shown. With both empty, or
        // with SSO on, the empty state is shown.
        if (canChangePassword()) {
            view.showAccountInfo(isPhoneNumber() ? phoneNumber : email, null);
        } else {
            view.showEmptyState();
        }
    }

    /**
     * A password exists only outside SSO sign-in, and a code needs an address to go to.
     */
    @Override
    public boolean canChangePassword() {
        return !SsoHelper.isSsoEnabled() && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phoneNumber));
    }

    @Override
    public void updateEmail(String email) {
        // Since isPhoneNumber depends only on email, a non-empty value here switches getAccount
        // and submitChange to the email route; null or empty switches back to phone.
        this.email = email;
        if (view != null) {
            view.showAccountInfo(email, null);
        }
    }

    public boolean isPhoneNumber() {
        return TextUtils.isEmpty(email);
    }

    public String getAccount() {
        return isPhoneNumber() ? phoneNumber : email;
    }

    @Override
    public void submitChange() {
        // The progress shown here is hidden in both callback branches.
        showProgress();
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                // The reply can come after detachView; then no screen is told.
                if (view != null) {
                    if (isPhoneNumber()) {
                        view.showPhoneVerification();
                    } else {
                        view.showVerificationCode();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "submitChange() onError, errorCode={}, message={}", errorCode, errorMessage);
                hideProgress();
                if (view != null) {
                    view.showError(errorCode);
                }
            }
        };
        // Same test as the callback, so the request route and the next screen match unless
        // updateEmail runs in between.
        if (isPhoneNumber()) {
            UserInteractor.getInstance().setNotificationLevel(phoneNumber, null, 2, callback);
        } else {
            UserInteractor.getInstance().setUserRole(email, null, 2, callback);
        }
    }
}
