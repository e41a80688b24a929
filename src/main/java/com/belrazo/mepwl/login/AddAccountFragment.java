/*
 * Adds a further account on top of the login form inherited from LoginFragment. With no linked
 * client, submitLogin and loginWithType fall back to the inherited flow. Otherwise credentials go
 * to the activity-scoped AccountViewModel's addAccount, and two LiveData observers registered in
 * onStart drive the rest: a completed add requests switchAccount (or, during a live meeting, the
 * login action directly), and a completed switch stores the account and calls onLoginAction.
 * finishLogin then opens the loading screen for that account or shows the main window, and closes
 * the activity. Failure code 1, or an unavailable domain, opens a dialog offering to log out.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountViewModel;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import icepick.Icepick;

public class AddAccountFragment extends LoginFragment {

    private static final String TAG = "AddAccountFragment";

    /**
     * Obtained with the activity as scope, so every fragment of the same activity shares this view
     * model and its LiveData.
     */
    private AccountViewModel accountViewModel;

    /**
     * Set only by switchAccountObserver on success; while null, finishLogin shows the main window
     * instead of the loading screen.
     */
    private AccountEntity mAccount;

    /**
     * Package-private so SwitchAccountListener can set it and AddAccountActivity can read it in
     * onDestroy when finishing.
     */
    boolean mIsAccountSwitched;

    public static AddAccountFragment newInstance(String domain) {
        AddAccountFragment fragment = new AddAccountFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            Log.d(TAG, "newInstance: domain not empty");
            args.putString("domain", domain);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void showAlreadyLoggedInDialog() {
        final TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getContext());
        builder.setTitle(R.string.You_are_already_logged_in);
        builder.setMessage(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account);
        // The flag is cleared before logging out; SwitchAccountListener sets it again only when
        // the logout switches to another account, and every listener callback except onError
        // continues the inherited domain check.
        builder.setPositiveButton(R.string.Log_Out, (dialogInterface, i) -> {
            if (presenter != null) {
                mIsAccountSwitched = false;
                presenter.logOut(getBaseDomain(), new SwitchAccountListener(AddAccountFragment.this));
            }
        }).setNegativeButton(R.string.Cancel, null);

        final AlertDialog dialog = builder.show();
        // setForceDarkAllowed exists only from API 29 (Q), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    @Override
    public void onLoginError(int code, String errorMsg) {
        // Ignores the given code and message and always shows error 3000 with viaEmail false.
        showLoginError2(3000, false);
    }

    @Override
    protected void onContinueClicked() {
       // On a failed check this method itself is passed as the retry action and nothing else runs
       // now.
       if (!AppUtils.checkNetworkOrRetry(getContext(), this::onContinueClicked)) {
            return;
        }

        if (presenter != null) {
            // Both the initial and the current domain are set to the base domain before the
            // inherited handling runs.
            presenter.setInitialDomain(getBaseDomain());
            presenter.setDomain(getBaseDomain());
        }
        super.onContinueClicked();
    }

    @Override
    protected void submitLogin() {
        // With no linked client the inherited single-account login runs instead of adding an
        // account.
        if (!MEPClient.isLinked()) {
            Log.d(TAG, "performLogin: no accounts, use legacy login flow.");
            super.submitLogin();
            return;
        }

        if (!AppUtils.checkNetworkOrRetry(getContext(), this::submitLogin)) {
            return;
        }

        AppUtils.hideKeyboard(getActivity(), getView());

        String domain = getBaseDomain();
        // The phone identifier is used only when the presenter reports SSO and the switcher has
        // phone selected; SSO on with email selected goes to the email branch.
        boolean ssoEnabled = presenter.isSsoEnabled() && switcher.isPhoneSelected();

        // An empty domain passes; a non-empty one that does not match the WEB_URL pattern stops
        // here with error 3000.
        if (!TextUtils.isEmpty(domain) && !Patterns.WEB_URL.matcher(domain).matches()) {
            showLoginError2(3000, ssoEnabled);
            return;
        }

        // With SSO enabled the phone number is the identifier,
        // otherwise the identifier is an email address.
        String password = passwordEdit.getText().toString();
        if (ssoEnabled) {
            String phNumber = phoneNumberView.getE164Number();
            accountViewModel.addAccount(domain, phNumber, password, true);
        } else {
            String email = emailEdit.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                email = email.replaceAll(" ", "");
            }
            if (!IdUtils.isValidEmail(email)) {
                showLoginError2(1234, false);
                return;
            }
            accountViewModel.addAccount(domain, email, password, false);
        }
    }

    @Override
    public void finishLogin() {
        Log.d(TAG, "jumpToMain: mAccount={}", mAccount);
        // During a live meeting the activity only sets RESULT_OK and finishes; no next task is
        // queued and no other screen starts.
        if (LiveMeetManager.isMeetInProgress()) {
            getActivity().setResult(Activity.RESULT_OK, null);
        } else {
            Intent intent = getActivity().getIntent();
            // A pending "next_task_intent" is queued and started once the destination activity is
            // a MainActivity or DashboardActivity.
            if (intent != null && intent.hasExtra("next_task_intent")) {
                TaskQueue.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public boolean isReady(Activity dstActivity) {
                        return (dstActivity instanceof MainActivity || dstActivity instanceof DashboardActivity);
                    }

                    @Override
                    public void run(Activity dstActivity) {
                        dstActivity.startActivity((Intent) intent.getParcelableExtra("next_task_intent"));
                    }
                });
            }

            if (mAccount != null) {
                mAccount.readOrg(null);
                LoadingActivity.start(getContext(), mAccount);
            } else {
                MepClientInternal.showWindow(getContext());
            }
        }
        getActivity().finish();
    }

    @Override
    public void loginWithType(String identifier, String password, int type) {
        if (!MEPClient.isLinked()) {
            Log.d(TAG, "authSuccess: no accounts, use legacy login flow.");
            super.loginWithType(identifier, password, type);
            return;
        }

        if (!AppUtils.checkNetworkOrRetry(getContext(), () -> loginWithType(identifier, password, type))) {
            return;
        }
        // Type 100 adds with the last flag false and type 300 with it true, the same flag
        // submitLogin derives from ssoEnabled; any other type requests nothing.
        ssoLoginPending = true;
        switch (type) {
            case 100:
                accountViewModel.addAccount(getBaseDomain(), identifier, password, false);
                break;
            case 300:
                accountViewModel.addAccount(getBaseDomain(), identifier, password, true);
                break;
        }
    }

    /**
     * A null resource is ignored; each status shows or hides progress before acting.
     */
    private final Observer<Resource<AccountEntity>> addAccountObserver = resource -> {
        if (resource != null) {
            Resource.Status status = resource.getStatus();
            Log.d(TAG, "addAccountObserver: state={}", status);
            if (status == Resource.Status.REQUESTING) {
                showProgress();
            } else if (status == Resource.Status.COMPLETED) {
                hideProgress();
                AccountEntity account = resource.getData();
                if (LiveMeetManager.isMeetInProgress()) {
                    super.onLoginAction(true);
                } else {
                    // The switch result arrives through switchAccountObserver, which stores
                    // mAccount and calls onLoginAction.
                    accountViewModel.switchAccount(account, false);
                }
            } else if (status == Resource.Status.FAILED) {
                hideProgress();
                int code = resource.getCode();
                // Code 1 leads to the log-out dialog rather than an error message; any other code
                // is shown with the current phone-or-email choice.
                if (code == 1) {
                    showAlreadyLoggedInDialog();
                } else {
                    showLoginError2(code, presenter.isSsoEnabled() && switcher.isPhoneSelected());
                }
            }
        }
    };

    private final Observer<Resource<AccountEntity>> switchAccountObserver = resource -> {
        if (resource != null) {
            Resource.Status status = resource.getStatus();
            Log.d(TAG, "switchAccountObserver: state={}", status);
            if (status == Resource.Status.REQUESTING) {
                showProgress();
            } else if (status == Resource.Status.COMPLETED) {
                hideProgress();
                mAccount = resource.getData();
                super.onLoginAction(true);
            } else if (status == Resource.Status.FAILED) {
                hideProgress();
                // On a failed switch the activity closes with RESULT_OK; the getActivity check
                // covers a fragment that is no longer attached.
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, null);
                    getActivity().finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        accountViewModel = ViewModelProviders.of(getActivity()).get(AccountViewModel.class);
        // Restores the fields that onSaveInstanceState wrote with Icepick.
        Icepick.restoreInstanceState(this, savedInstanceState);

        if (presenter != null && !TextUtils.isEmpty(initialDomain)) {
            presenter.setInitialDomain(initialDomain);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observing with this fragment as lifecycle owner delivers updates only while it is
        // started and detaches them when it is destroyed.
        accountViewModel.getAddAccountLiveData().observe(this, addAccountObserver);
        accountViewModel.getSwitchAccountLiveData().observe(this, switchAccountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        accountViewModel.getAccountListLiveData().removeObservers(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fingerprint login is offered only when a helper exists and can authenticate for
        // initialDomain.
        if (fingerprintHelper != null && fingerprintHelper.canAuthenticate(initialDomain)) {
            fingerprintHelper.authenticate(getActivity(), initialDomain, this);
        }
    }

    @Override
    public void checkDomainSuccess() {
        Log.d(TAG, "checkDomainSuccess: ");
        // When the view model reports the base domain as unavailable, the dialog asks the user to
        // log out first.
        if (accountViewModel.isAccountAvailable(getBaseDomain())) {
            super.checkDomainSuccess();
        } else {
            showAlreadyLoggedInDialog();
        }
    }

    // Runs the inherited domain check handling, skipping the account availability check above.
    void superCheckDomainSuccess() {
        super.checkDomainSuccess();
    }
}
