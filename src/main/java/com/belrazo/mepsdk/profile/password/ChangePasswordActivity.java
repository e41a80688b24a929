/*
 * Runs a change-password flow inside one activity: a first screen with the account and a send
 * button, then steps stacked as fragments in layout_fragment. PasswordSettingsPresenterImpl drives
 * it, and the result of its submitChange picks the email or the phone code step. The code step's
 * success pushes the new-password step, whose outcome either ends the flow or returns to the code
 * step. The first screen's content is hidden while any step is stacked.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.mepsdk.R;

/**
 * Change password from the user's profile: shows the account, sends it a verification code, then
 * stacks the code check (BasePasswordFragment) and the new password (SetNewPasswordFragment).
 */
public class ChangePasswordActivity extends BaseActivity implements PasswordSettingsView {
    private static final String SET_NEW_PASSWORD_TAG = "SetNewPasswordFragment";

    private PasswordSettingsPresenterImpl presenter;
    private View contentView;
    private TextView accountView;
    private TextView errorView;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar_change_password);
        toolbar.setTitle(R.string.mep_Change_Password);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        contentView = findViewById(R.id.change_password_content);
        accountView = findViewById(R.id.tv_change_password_account);
        errorView = findViewById(R.id.tv_change_password_error);
        sendButton = findViewById(R.id.btn_change_password_send);
        sendButton.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            presenter.submitChange();
        });
        // A back-stack count of 0 shows the first screen; after one push the count is 1 and it
        // hides, so popping every step brings it back.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> contentView.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        // Attached last because attachView at once calls showAccountInfo or showEmptyState, which
        // need the views found above.
        presenter = new PasswordSettingsPresenterImpl();
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    private void pushStep(Fragment fragment, String tag) {
        // Replace plus addToBackStack lets Back undo each step; the tag serves as both fragment
        // tag and back-stack name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void showError(int errorCode) {
        errorView.setText(errorCode == 413 ? R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                : R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAccountInfo(String account, OrgUser ssoUser) {
        accountView.setText(account);
        sendButton.setEnabled(true);
    }

    @Override
    public void showEmptyState() {
        accountView.setText(R.string.mep_change_password_unavailable);
        sendButton.setEnabled(false);
    }

    /**
     * Back to the first step: the stacked steps go.
     */
    @Override
    public void clearInputs() {
        // A null name with the inclusive flag pops every entry, not just the top one.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showEmailSent() {
        showVerificationCode();
    }

    @Override
    public void showVerificationCode() {
        // No prefilled code is given; the code step's success calls showNewPassword.
        pushStep(BasePasswordFragment.newEmailInstance(presenter.getAccount(), null, this::showNewPassword),
                BasePasswordFragment.TAG);
    }

    @Override
    public void showPhoneVerification() {
        pushStep(BasePasswordFragment.newPhoneInstance(presenter.getAccount(), null, this::showNewPassword),
                BasePasswordFragment.TAG);
    }

    private void showNewPassword(String code, OrgUser user) {
        // Passes the account, the verified code, the phone flag and true; a true result ends the
        // flow, and false treats the code as expired.
        pushStep(SetNewPasswordFragment.newInstance(presenter.getAccount(), code, presenter.isPhoneNumber(), true,
                success -> {
                    if (success) {
                        showPasswordChanged();
                    } else {
                        showInvalidLink();
                    }
                }), SET_NEW_PASSWORD_TAG);
    }

    /**
     * The code's session expired: back to the code step, which sends a new code.
     */
    @Override
    public void showInvalidLink() {
        FragmentManager fm = getSupportFragmentManager();
        // The immediate pop puts the code step back in the manager at once, so the lookup below
        // can find it.
        fm.popBackStackImmediate(SET_NEW_PASSWORD_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment codeStep = fm.findFragmentByTag(BasePasswordFragment.TAG);
        // navigateToInvalidLink resends at once or, if that step's view is not rebuilt yet, holds
        // the resend for onViewCreated.
        if (codeStep instanceof BasePasswordFragment) {
            ((BasePasswordFragment) codeStep).navigateToInvalidLink();
        }
    }

    @Override
    public void showPasswordChanged() {
        // Pops the stacked steps first, so the snackbar shows over the first screen.
        clearInputs();
        SnackbarUtils.makeSnackbarFromRes(contentView, R.string.Your_password_was_successfully_updated, 0);
    }

    /**
     * This screen changes the password of the account it shows; it has no email form.
     */
    @Override
    public void showChangeEmailForm() {
    }
}
