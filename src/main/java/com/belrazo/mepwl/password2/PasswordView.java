/*
 * Callbacks the presenter uses to drive the password screen: progress, errors and account status,
 * password rules, and navigation to verification, the next step or the end of login. retryLater
 * receives a Runnable that repeats the failed request when run.
 */
package com.belrazo.mepwl.password2;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.vo.PasswordRule;

import java.util.List;

public interface PasswordView extends BaseView {

    void navigateToVerify(boolean isNew);

    void finishLogin();

    void showExistingAccount(String phone, String email);

    void onRequestDone();

    void onRegistered();

    void showPasswordRules(List<PasswordRule> rules);

    void showConflictPage();

    void onSetupDone();

    void showError();

    void showTooLarge();

    void showUserStatus(OrgUser user);

    void showEmailInUse();

    void showRetryDelay(int time);

    void navigateNext();

    void navigateSignUpNext();

    void retryLater(Runnable runnable);

    void showTermsRequired();
}
