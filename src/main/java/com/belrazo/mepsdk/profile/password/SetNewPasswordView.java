/*
 * Callbacks SetNewPasswordPresenterImpl reports to: reset errors from the token path, update
 * errors from the code path, loaded rules, and success.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.vo.PasswordRule;

import java.util.List;

public interface SetNewPasswordView extends BaseView {
    void showResetError(int code, String message);
    void showUpdateError(int code, String message);
    void showPasswordRules(List<PasswordRule> rules);
    void showPasswordUpdated();
}
