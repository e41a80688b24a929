/*
 * Runs a two-page sign-in screen: a ViewFlipper shows a site-address page first and an
 * email-or-phone plus password page second. onCreate reads the launch arguments and builds an
 * AddAccountPresenter. onCreateView binds both pages. User actions are forwarded to the presenter,
 * which answers through the AddAccountView callbacks such as checkDomainSuccess, onLoginAction and
 * showLoginError2. After a fresh login the credentials may be handed to BiometricManager for
 * saving, and its onComplete callback then calls finishLogin. The ssoLoginPending flag is set
 * while a stored credential is being replayed through loginWithType, and it stops that replay from
 * saving the credentials again.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.internal.landing.BillingExpiredFragment;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepsdk.util.PoweredByLogo;
import com.belrazo.mepsdk.util.SSOViewModel;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricManager;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingUtils;
import com.belrazo.mepwl.password.ForgotPasswordActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own click, editor-action, text and phone-number listener and as the biometric
 * listener, so one set of handlers serves every field and button on both pages.
 */
public class LoginFragment extends Fragment
        implements AddAccountView, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, BiometricManager.BiometricListener, EditPhoneNumberView.PhoneNumberWatcher, BaseActivity.ItemChangeListener {
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Built in onCreate with the QR token and attached in bindLoginViews; onDestroyView calls
     * cleanup on it, so a recreated view reattaches the same instance.
     */
    protected AddAccountPresenter presenter;
    private TextInputLayout emailLayout;
    protected BrandingTextInputEditText emailEdit;
    protected BrandingTextInputEditText passwordEdit;
    private Button loginButton;
    private TextView errorMessageView;
    /**
     * The initial* fields and qrToken are null unless supplied, because newInstance stores only
     * non-empty strings.
     */
    private String initialEmail;
    private String initialPhone;
    private String qrToken;
    protected EmailPhoneNumberSwitch switcher;
    protected EditPhoneNumberView phoneNumberView;
    private TextView forgetPasswordView;
    private TextView ssoLoginView;
    /**
     * True while a stored credential from loginWithType is being replayed; onLoginAction and
     * onSsoUserFound check it to skip saving, and each end-of-login path clears it.
     */
    protected boolean ssoLoginPending;
    private ImageView poweredByLogo;
    private ImageButton fingerprintButton;
    /**
     * Saves credentials with a type number (100 for email, 300 for phone, 200 for an SSO token),
     * and loginWithType later dispatches on the same number.
     */
    protected BiometricManager fingerprintHelper;
    private Group errorGroup;

    /**
     * Always bound from the layout, but its text matters only when the site-name feature flag is
     * on; otherwise getBaseDomain ignores it.
     */
    protected BrandingTextInputEditText siteNameEdit;
    private TextView urlErrorView;
    private BrandingMaterialButton continueButton;
    /**
     * Child 0 is the site-address page and child 1 is the login page; checkDomainSuccess and
     * setupToolbar move forward, and the back handlers move back.
     */
    private ViewFlipper flipper;
    private SSOViewModel ssoViewModel;

    /**
     * Re-evaluates the Continue button on every edit of the site field; it is attached only when
     * the site-name flag is on.
     */
    private TextWatcher siteNameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateContinueState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Toggles the SSO link each time the shared view model publishes a new option; it is
     * registered in bindLoginViews and removed in onDestroyView.
     */
    private Observer<SsoOption> ssoOptionObserver = new Observer<SsoOption>() {
        @Override
        public void onChanged(@Nullable SsoOption ssoOption) {
            ssoLoginView.setVisibility(shouldShowSsoLink() ? View.VISIBLE : View.GONE);
        }
    };

    protected String initialDomain;

    /**
     * Empty arguments are left out of the bundle, so onCreate reads them back as null; the keys
     * here must match the ones onCreate reads.
     */
    public static LoginFragment newInstance(String domain, String email, String phone, String qrToken){
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain))
            args.putString("domain", domain);
        if (!TextUtils.isEmpty(email))
            args.putString("email", email);
        if (!TextUtils.isEmpty(phone))
            args.putString("phone", phone);
        if (!TextUtils.isEmpty(qrToken))
            args.putString("qr_token", qrToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The bundle is null when the fragment is created without newInstance, and then all
        // initial values stay null.
        if (bundle!=null){
            qrToken = bundle.getString("qr_token");
            initialEmail = bundle.getString("email");
            initialPhone = bundle.getString("phone");
            initialDomain = bundle.getString("domain");
        }
        // Scoped to the activity, so every fragment in the same activity shares this view model
        // and its SSO option.
        ssoViewModel = ViewModelProviders.of(getActivity()).get(SSOViewModel.class);

        presenter = new AddAccountPresenterImpl(qrToken);
        // The configured base domain is given to the presenter before any view exists, so checks
        // run before the site field is read have a domain to use.
        presenter.setBaseDomain(getString(R.string.moxo_base_domain));
        fingerprintHelper = new BiometricManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupToolbar runs first, so it picks the flipper page from the launch values alone;
        // presenter.attachView runs at the end of bindLoginViews.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        setupToolbar(view);
        bindSiteNameViews(view);
        bindLoginViews(view);

        // Restored text goes through setText, so the attached text watchers run again and refresh
        // the Continue and login button states.
        if (savedInstanceState != null) {
            if (isSiteNameEnabled()) {
                String site = savedInstanceState.getString("site");
                if (site != null && siteNameEdit != null) {
                    siteNameEdit.setText(site);
                }
            }

            String email = savedInstanceState.getString("email");
            if (email != null && emailEdit != null) {
                emailEdit.setText(email);
            }
            String password = savedInstanceState.getString("pwd");
            if (password != null && passwordEdit != null) {
                passwordEdit.setText(password);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.cleanup();
        }
        // Stops site-link updates reaching views that this fragment no longer holds.
        ssoViewModel.getSsoOptionLiveData().removeObserver(ssoOptionObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any progress HUD that a callback still has open for this activity.
        ProgressHud.dismissFor(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the password field uses IME_ACTION_DONE; the email field uses NEXT, so pressing
        // Enter there does not submit.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitLogin();
            // Returning false lets the framework still carry out its default action for the key.
            return false;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Availability is checked again on every resume, so the fingerprint button matches the
        // device state after the user returns.
        updateFingerprintVisibility();
    }

    /**
     * Only non-empty values are saved; onCreateView restores them under the same keys, and the
     * site value only while the flag is on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isSiteNameEnabled()) {
            if (siteNameEdit != null && siteNameEdit.getText() != null) {
                String site = siteNameEdit.getText().toString();
                if (!TextUtils.isEmpty(site)) {
                    outState.putString("site", site);
                }
            }
        }
        if (emailEdit != null && emailEdit.getText() != null) {
            String email = emailEdit.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                outState.putString("email", email);
            }
        }
        if (passwordEdit != null && passwordEdit.getText() != null) {
            String pwd = passwordEdit.getText().toString();
            if (!TextUtils.isEmpty(pwd)) {
                outState.putString("pwd", pwd);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by the email and password fields; it uses the switch's current mode to choose
        // which rule enables the login button.
        updateLoginButton(switcher.isPhoneSelected());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on the view id, so each listened view's id must appear here or its clicks do
        // nothing.
        if (id == R.id.login_button) {
            submitLogin();
        } else if (id == R.id.text_forget_password) {
            openForgotPassword();
        } else if (id == R.id.login_fingerprint) {
            if (fingerprintHelper != null) {
                fingerprintHelper.authenticate(getActivity(), getBaseDomain(), this);
            }
        } else if (id == R.id.sso_login) {
            // The SSO URL needs both the org and an SSO option, so they are loaded first; any
            // failure shows the connection dialog instead of a URL.
            ensureSsoReady(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    openSsoUrl(getSsoUrl());
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showConnectionError();
                }
            });
        } else if (id == R.id.powered_by_belrazo) {
            PoweredByLogo.openLogoLink(getContext(), false);
        } else if (id == R.id.switch_email_or_phone) {
            // Toggles the mode by what is on screen: a visible email field switches to phone, and
            // anything else switches back to email.
            switcher.setPhoneSelected(emailLayout.isShown());
        } else if (id == R.id.login_continue){
            onContinueClicked();
        }
    }

    @Override
    public void onLoginError(int errorCode, String errorMsg) {
    }

    @Override
    public void onLoginAction(boolean isRegistered) {
        // An unregistered login marks the SSO-login preference, and such a login then reaches
        // finishLogin directly without saving credentials.
        if (!isRegistered) {
            SharedPrefsUtils.put(getContext(), "tag_sso_login", true);
        }
        // Phone mode counts only when the presenter has SSO enabled, matching the test in
        // submitLogin, so the saved identifier is the kind that was used to sign in.
        if (presenter.isSsoEnabled() && switcher.isPhoneSelected()) {
            if (!ssoLoginPending && isRegistered) {
                String e164PhoneNumber = phoneNumberView.getE164Number();
                if (!TextUtils.isEmpty(e164PhoneNumber)) {
                    e164PhoneNumber = e164PhoneNumber.trim();
                }
                // An E.164 number is saved with type 300 and the password; returning here leaves
                // finishLogin to onComplete, so it runs once.
                if (!TextUtils.isEmpty(e164PhoneNumber)) {
                    fingerprintHelper.saveCredentials(getBaseDomain(), e164PhoneNumber, passwordEdit.getText().toString(), 300, this);
                    return;
                }
            }
        } else {
            if (emailEdit != null && !ssoLoginPending && isRegistered) {
                String email = emailEdit.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    email = email.trim();
                }
                if (!TextUtils.isEmpty(email)) {
                    fingerprintHelper.saveCredentials(getBaseDomain(), email, passwordEdit.getText().toString(), 100, this);
                    return;
                }
            }
        }
        // Reached on a replay, an unregistered login or an empty identifier; with nothing to save,
        // the login finishes now.
        ssoLoginPending = false;
        finishLogin();
    }

    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber option) {
        // The phone view reports changes only in phone mode, so the phone rule is always the one
        // applied.
        updateLoginButton(true);
    }

    @Override
    public void showProgress() {
        ProgressHud.showMessageCancelable(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss();
    }

    @Override
    public void loadLogo(String logoUrl) {
        Log.d(TAG, "downloadLogoOnly: logoUrl={}", logoUrl);
        // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the logo is only
        // cached at full size, not shown.
        Glide.with(getContext()).load(logoUrl).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void finishLogin() {
        Activity activity = getActivity();
        // Callbacks can arrive after the fragment is detached, and then no navigation is
        // attempted.
        if (activity == null) {
            return;
        }
        if (activity instanceof OnBoardingActivity) {
            // The notification task is queued before home opens, so it can run once an activity
            // picks up the queue.
            handleNotificationIntent(activity.getIntent());
            MepNavigator.openHomeWithIntent(activity, ((OnBoardingActivity) getActivity()).getSavedIntent());
        }
        LoginState loginState = presenter.getLoginState();
        // Only one outcome runs: the old-account toast first, then the new-account toast, and the
        // chat for the login domain only when neither account is set.
        if (loginState.oldAccount != null) {
            GroupJoinHandler.showConnectedToast(loginState.oldAccount);
        } else if (loginState.newAccount != null) {
            GroupJoinHandler.showAlreadyConnectedToast(loginState.newAccount);
        } else if (!TextUtils.isEmpty(loginState.domain)) {
            MEPClient.openChat(loginState.domain, 0L, null);
        }
        getActivity().finish();
    }

    @Override
    public void showLoginError2(int errorCode, boolean byPhoneNumber) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        // Codes 80000 and 80010 lead to landing-dialog types 1 and 2, and 3000 shows the
        // site-address message; all three return before the shared error area is touched.
        if (errorCode == 80000) {
            showLandingDialog(1);
            return;
        } else if (errorCode == 80010) {
            showLandingDialog(2);
            return;
        } else if (errorCode == 3000) {
            if (urlErrorView != null) {
                urlErrorView.setVisibility(View.VISIBLE);
                urlErrorView.setText(String.format(getResources().getString(R.string.Incorrect_site_name),
                        BinderAppManager.getLocalizedString(R.string.app_name)));
            }
            return;
        }

        // A failed replay of stored credentials resets the biometric helper and clears the flag,
        // so the next manual login is treated as new.
        if (ssoLoginPending && fingerprintHelper != null) {
            fingerprintHelper.reset();
            ssoLoginPending = false;
        }

        if (errorGroup.getVisibility() != View.VISIBLE) {
            errorGroup.setVisibility(View.VISIBLE);
        }

        // byPhoneNumber chooses the phone or email wording for code 2000 and for the default
        // branch; any code not listed, such as 1234 from submitLogin, gets the default text.
        if (errorCode == 2010) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.Msg_org_expired));
        } else if (errorCode == 2080) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.The_account_has_been_locked_please_try_again_later));
        } else if (errorCode == 2083) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.invalid_account_type_for_this_app_please_contact_your_administrator));
        } else if (errorCode == 2000) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(byPhoneNumber ?
                    getResources().getString(R.string.The_account_associated_with_this_phone_number_is_no_longer_active) :
                    getResources().getString(R.string.The_account_associated_with_this_email_address_is_no_longer_active));
        } else if (errorCode == 403) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.Access_denied));
        } else {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(byPhoneNumber ?
                    getResources().getString(R.string.Incorrect_phone_number_or_password) :
                    getResources().getString(R.string.Incorrect_Email_Or_Password));
        }
    }

    @Override
    public void showError(String errorMsg) {
    }

    /**
     * Initiate the SSO login action
     */
    @Override
    public void openSsoLoginUrl() {
        // The URL comes from stored preferences, with an empty string when none is stored, and is
        // passed on as it is.
        String url = (String) SharedPrefsUtils.get(getContext(), "key_sso_login_url", "");
        openSsoUrl(url);
    }

    /**
     * Shows or hides the email/phone switch and selects its initial mode.
     */
    @Override
    public void updateSsoVisibility(boolean showSso, boolean needFetch) {
        if (showSso) {
            switcher.setVisibility(View.VISIBLE);
            // Priority: a supplied email selects email, then a supplied phone selects phone, and
            // only otherwise does needFetch decide.
            if (!TextUtils.isEmpty(initialEmail)) {
                switcher.setPhoneSelected(false);
            } else if (!TextUtils.isEmpty(initialPhone)) {
                switcher.setPhoneSelected(true);
            } else {
                switcher.setPhoneSelected(needFetch);
            }
        } else {
            // Email mode is selected before the switch is hidden, so no hidden phone mode can stay
            // active.
            switcher.setPhoneSelected(false);
            switcher.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAuthSuccess(String email, String token) {
        if (fingerprintHelper != null) {
            fingerprintHelper.reset();
        }
        updateFingerprintVisibility();
        loginWithSsoUser(email, token);
    }

    @Override
    public void onSsoUserFound(String email, String ssoToken) {
        SharedPrefsUtils.put(getContext(), "tag_sso_login", true);
        // A new SSO login saves the token with type 200, and onComplete then finishes the login; a
        // replay or an empty email finishes it at once.
        if (!ssoLoginPending && !TextUtils.isEmpty(email)) {
            fingerprintHelper.saveCredentials(getBaseDomain(), email, ssoToken, 200, this);
        } else {
            ssoLoginPending = false;
            finishLogin();
        }
    }

    protected void submitLogin() {
        // When offline, ensureNetworkConnected receives this same method as the action to run
        // again, and nothing is submitted now.
        if (!AppUtils.ensureNetworkConnected(getContext(), () -> submitLogin())) {
            return;
        }
        AppUtils.hideKeyboard(getActivity(), getView());
        String baseDomain = getBaseDomain();
        // The domain is stored before it is checked, so even a rejected value is kept in
        // preferences.
        saveBaseDomain(baseDomain);
        boolean isByPhoneNumber = presenter.isSsoEnabled() && switcher.isPhoneSelected();
        // Example: site "acme" is turned by getBaseDomain into "acme." plus the fixed suffix,
        // which passes WEB_URL; a value with spaces fails and shows the site error.
        if (!TextUtils.isEmpty(baseDomain) && !Patterns.WEB_URL.matcher(baseDomain).matches()) {
            showLoginError2(3000, isByPhoneNumber);
            return;
        }

        if (isByPhoneNumber) {
            String e164PhoneNumber = phoneNumberView.getE164Number();
            String password = passwordEdit.getText().toString();
            if (presenter != null) {
                presenter.loginWithPhone(baseDomain, e164PhoneNumber, password, getString(R.string.moxo_client_id), true);
            }
        } else {
            String email = emailEdit.getText().toString();
            // remove blank from email
            if (!TextUtils.isEmpty(email)) {
                email = email.replaceAll(" ", "");
            }
            boolean usernameUsed = false;
            if (!IdUtils.isValidEmail(email)) {
                // username, not email address
                usernameUsed = true;
            }
            if (!usernameUsed) {
                if (presenter != null) {
                    presenter.loginWithEmail(baseDomain, email, passwordEdit.getText().toString(), getString(R.string.moxo_client_id), true, true);
                }
            } else {
                // Input that is not an email never reaches the presenter; it shows the default
                // incorrect email-or-password message.
                showLoginError2(1234, false);
            }
        }
    }

    @Override
    public void loginWithType(String userId, String token, int loginType) {
        if (!AppUtils.ensureNetworkConnected(getContext(), () -> loginWithType(userId, token, loginType))) {
            return;
        }
        // Set before dispatch, so the login callbacks that follow skip saving the credential that
        // is being replayed.
        ssoLoginPending = true;
        if (presenter != null) {
            switch (loginType) {
                case 100:
                    presenter.loginWithEmail(getBaseDomain(), userId, token, getString(R.string.moxo_client_id), true, true);
                    break;
                case 200:
                    loginWithSsoUser(userId, token);
                    break;
                case 300:
                    presenter.loginWithPhone(getBaseDomain(), userId, token, getString(R.string.moxo_client_id), true);
                    break;
                default:
                    // An unknown type is sent to the token login only for these two marker user
                    // ids; any other id is treated as an email and password.
                    if ("hybrid_sso_login_user_id".equals(userId)
                            || "pure_sso_login_user_id".equals(userId)) {
                        loginWithSsoUser(userId, token);
                    } else {
                        presenter.loginWithEmail(getBaseDomain(), userId, token, getString(R.string.moxo_client_id), true, true);
                    }
                    break;
            }
        }
    }

    /**
     * Fingerprint saving is over, whatever its result: the login goes on.
     */
    @Override
    public void onComplete() {
        ssoLoginPending = false;
        finishLogin();
    }

    @Override
    public void checkDomainSuccess() {
        // Does nothing before the views are bound; otherwise it hides the URL error, drops focus
        // from the site field and shows the login page.
        if (flipper != null) {
            if (urlErrorView != null) {
                urlErrorView.setVisibility(View.GONE);
            }
            if (siteNameEdit != null) {
                siteNameEdit.clearFocus();
            }
            flipper.setDisplayedChild(1);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back only on the login page when nothing was supplied at launch and the site
        // flag is on; it returns false otherwise so the host handles back.
        if (flipper != null && flipper.getDisplayedChild() == 1) {
            if (isLoginFormEmpty()) {
                flipper.setDisplayedChild(0);
                clearInputs();
                return true;
            }
        }
        return false;
    }

    protected String getBaseDomain() {
        // Example with the flag on: "  acme " is trimmed to "acme", and if AppUtils.isValidUrl
        // rejects it, the fixed suffix is appended; blank text or the flag off gives the
        // configured base domain.
        String baseDomain;
        if (isSiteNameEnabled()) {
            baseDomain = siteNameEdit.getText().toString();
            if (!TextUtils.isEmpty(baseDomain)) {
                baseDomain = baseDomain.trim();
            }
            if (TextUtils.isEmpty(baseDomain)) {
                baseDomain = getString(R.string.moxo_base_domain);
            } else if (!AppUtils.isValidUrl(baseDomain)) {
                baseDomain = String.format("%s.belrazo.com", baseDomain);
            }
        } else {
            baseDomain = getString(R.string.moxo_base_domain);
        }
        return baseDomain;
    }

    private void loginWithSsoUser(String email, String token) {
        if (presenter != null) {
            // Both biometric unlock and SSO replays use this path; it is skipped when there is no
            // presenter.
            presenter.loginWithToken(getBaseDomain(), email, token, true);
        }
    }

    private void showLandingDialog(int type) {
        // Opens the billing dialog only when the app-level site-name setting is on and the group's
        // subscription status is 200 or 300; in any other case nothing is shown.
        if (AppUtils.isSiteNameEnabled(getContext())) {
            if (CoreSdk.getInstance().getGroupManager().getGroup().getSubscriptionStatus() == 200
                    || CoreSdk.getInstance().getGroupManager().getGroup().getSubscriptionStatus() == 300
            ) {
                BillingExpiredFragment billingExpiredFragment = BillingExpiredFragment.newInstance(type);
                billingExpiredFragment.setDismissListener(new BillingExpiredFragment.DismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the dialog starts a logout intent rather than returning to the
                        // form.
                        Intent i = OnBoardingActivity.createLogoutIntent(getContext(), true);
                        startActivity(i);
                    }
                });
                billingExpiredFragment.showDialog(getActivity().getSupportFragmentManager());
            }
        }
    }

    /**
     * Both flags are read again on every call, so a changed flag takes effect on the next check.
     */
    private static boolean isSiteNameEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
    }

    private static boolean isSsoEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * Checks launch values, not the text fields: it is true only when the site flag is on and no
     * domain, email, phone or QR token was supplied.
     */
    private boolean isLoginFormEmpty() {
        return (isSiteNameEnabled() && TextUtils.isEmpty(initialDomain) && TextUtils.isEmpty(initialEmail) &&
                TextUtils.isEmpty(initialPhone) && TextUtils.isEmpty(qrToken));
    }

    /**
     * The site field is kept, so going back to page 0 still shows the address that was typed.
     */
    private void clearInputs() {
        if (errorGroup != null) {
            errorGroup.setVisibility(View.GONE);
        }
        if (emailEdit != null) {
            emailEdit.setText("");
        }
        if (passwordEdit != null) {
            passwordEdit.setText("");
        }
        if (phoneNumberView != null) {
            phoneNumberView.clearNumber();
        }
    }

    private void setupToolbar(@NonNull View view) {
        Toolbar toolBar = view.findViewById(R.id.login_toolbar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: from a login page reached by typing a site, the
                // arrow returns to page 0; otherwise it acts as the activity's back.
                if (flipper != null && flipper.getDisplayedChild() == 1 && isLoginFormEmpty()) {
                    clearInputs();
                    flipper.setDisplayedChild(0);
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        flipper = view.findViewById(R.id.login_flipper);
        // Launch values or the site flag being off skip the site page, so the login page shows
        // first.
        if (!isLoginFormEmpty()) {
            if (siteNameEdit != null) {
                siteNameEdit.clearFocus();
            }
            flipper.setDisplayedChild(1);
        }
    }

    private int getLoginType() {
        int loginType;
        // A live option in the view model wins; otherwise the mode is parsed from the cached
        // provider list and validity flag in preferences.
        if (ssoViewModel.hasSsoOption()) {
            loginType = OnBoardingUtils.getSiteNameMode(ssoViewModel.getSsoOption(), true);
        } else {
            boolean validIdpId = (boolean) SharedPrefsUtils.get(getContext(), "idps_valid", false);
            loginType = OnBoardingUtils.getSiteNameMode(SsoHelper.parseSsoOptions(
                    (String) SharedPrefsUtils.get(getContext(), "moxo_idps", "")), validIdpId);
        }
        return loginType;
    }

    private boolean shouldShowSsoLink() {
        int loginType = getLoginType();
        // Shown only when the SSO flag is on and the mode from getLoginType equals 1.
        return isSsoEnabled() && loginType == 1;
    }

    private String getSsoUrl() {
        // Callers run ensureSsoReady first, so an SSO option exists; an empty id falls back to the
        // default option, then to the configured SSO URL.
        String externalIdpId = ssoViewModel.getSsoOption().internalIdpId;
        if (TextUtils.isEmpty(externalIdpId)) {
            externalIdpId = ssoViewModel.getDefaultSsoOption().internalIdpId;
        }
        String ssoUrl;
        if (TextUtils.isEmpty(externalIdpId)) {
            ssoUrl = getString(R.string.moxo_sso_url);
        } else {
            ssoUrl = buildSsoUrl(CoreSdk.getInstance().getGroupManager().getGroup().getOrgKey(), externalIdpId).toString();
        }
        return ssoUrl;
    }

    private void bindSiteNameViews(View view) {
        continueButton = view.findViewById(R.id.login_continue);
        continueButton.setOnClickListener(this);

        urlErrorView = view.findViewById(R.id.tv_url_error_msg);
        errorMessageView = view.findViewById(R.id.text_error_msg);
        errorGroup = view.findViewById(R.id.group_error_msg);

        TextView loginSubTitle = view.findViewById(R.id.tv_login_subtitle);
        loginSubTitle.setText(String.format(BinderAppManager.getLocalizedString(R.string.Enter_the_Belrazo_URL_for_the_business), BinderAppManager.getLocalizedString(R.string.app_name)));

        siteNameEdit = view.findViewById(R.id.login_site_name);
        if (isSiteNameEnabled()) {
            // Prefill priority: the supplied domain, else the SDK's current base domain when an
            // email or phone was supplied.
            if (!TextUtils.isEmpty(initialDomain)) {
                siteNameEdit.setText(initialDomain);
            } else if (!TextUtils.isEmpty(initialEmail) || !TextUtils.isEmpty(initialPhone)) {
                siteNameEdit.setText(ChatClientDelegateImpl.getInstance().getBaseDomain());
            }
            siteNameEdit.addTextChangedListener(siteNameWatcher);
        }
    }

    private void bindLoginViews(View view){
        emailLayout = (TextInputLayout) view.findViewById(R.id.layout_email_login);
        emailEdit = (BrandingTextInputEditText) view.findViewById(R.id.login_email);

        // A supplied email is shown without the editor and text listeners, so editing it does not
        // refresh the login button.
        if (TextUtils.isEmpty(initialEmail)) {
            emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailEdit.setOnEditorActionListener(this);
            emailEdit.addTextChangedListener(this);
        } else {
            emailEdit.setText(initialEmail);
        }

        passwordEdit = (BrandingTextInputEditText) view.findViewById(R.id.login_password);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener(this);

        forgetPasswordView = (TextView) view.findViewById(R.id.text_forget_password);
        forgetPasswordView.setOnClickListener(this);

        ssoLoginView = view.findViewById(R.id.sso_login);
        ssoLoginView.setOnClickListener(this);
        ssoLoginView.setVisibility(shouldShowSsoLink() ? View.VISIBLE : View.GONE);

        poweredByLogo = view.findViewById(R.id.powered_by_belrazo);
        poweredByLogo.setOnClickListener(this);
        poweredByLogo.setVisibility(FeatureFlags.getInstance().isEnabled(R.bool.hide_belrazo_logo) ? View.GONE : View.VISIBLE);
        if (getContext() != null
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && AppUtils.isDarkMode(getContext())) {
            poweredByLogo.setImageResource(R.drawable.powered_by_belrazo_white);
        }

        loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        switcher = view.findViewById(R.id.switch_email_or_phone);
        switcher.setOnClickListener(this);
        switcher.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSelectedListener() {
            @Override
            public void onSelectionChanged(boolean selectPhone) {
                // Only one identifier view is visible at a time, and the password loses focus so
                // the keyboard does not stay on a field that moved.
                if (selectPhone) {
                    emailLayout.setVisibility(View.GONE);
                    phoneNumberView.setVisibility(View.VISIBLE);
                } else {
                    phoneNumberView.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                }
                if (passwordEdit != null && passwordEdit.hasFocus()) {
                    passwordEdit.clearFocus();
                }
                updateLoginButton(selectPhone);
            }
        });

        phoneNumberView = view.findViewById(R.id.phone_number_view_login);
        // The phone view is given the fragment manager, which it may use to show its own dialogs.
        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);
        if (!TextUtils.isEmpty(initialPhone)) {
            phoneNumberView.setE164PhoneNumber(initialPhone);
        }

        // The site field is hidden when the flag is off, which matches getBaseDomain ignoring it
        // then.
        view.findViewById(R.id.input_site_name).setVisibility(isSiteNameEnabled() ? View.VISIBLE : View.GONE);
        BrandingTextInputLayout siteNameHint = view.findViewById(R.id.input_site_name);
        siteNameHint.setHint(String.format(BinderAppManager.getLocalizedString(R.string.Belrazo_URL), BinderAppManager.getLocalizedString(R.string.app_name)));

        fingerprintButton = view.findViewById(R.id.login_fingerprint);
        fingerprintButton.setOnClickListener(this);
        updateFingerprintVisibility();

        if (presenter != null) {
            // The view is attached before initDomain below, so the presenter can call back into
            // this fragment straight away.
            presenter.attachView(this);
        }

        // Init version
        TextView tvVersion = view.findViewById(R.id.tv_version);
        // The literal values are fallbacks passed to AppUtils alongside the context, shown as
        // "name (code)".
        tvVersion.setText(String.format("%s (%s)", AppUtils.getVersionName(getContext(), "7.2.3"), AppUtils.getVersionCode(getContext(), 21012103)));

        // When launch values skip the site page, the domain is set up here, since no Continue
        // click will do it.
        if (presenter != null && !isLoginFormEmpty()) {
            presenter.initDomain(getBaseDomain());
        }

        // Tied to this fragment's lifecycle, so updates stop after it is destroyed even before the
        // explicit removal.
        ssoViewModel.getSsoOptionLiveData().observe(this, ssoOptionObserver);
    }

    protected void onContinueClicked() {
        if (!AppUtils.ensureNetworkConnected(getContext(), () -> onContinueClicked())) {
            return;
        }

        if (presenter != null) {
            // The presenter answers with checkDomainSuccess to move to the login page, or with a
            // callback carrying an error.
            presenter.checkDomain(getBaseDomain());
        }
    }

    private void saveBaseDomain(String domain) {
        // Stores the domain under the app's base-domain preference key, overwriting any earlier
        // value.
        SharedPrefsUtils.put(getContext(), "key_pref_app_base_domain", domain);
    }

    private void fetchOrgInfo(ResultCallback<OrgEntity> callback) {
        CoreSdk.getInstance().getGroupManager().loadGroup(callback);
    }

    private void ensureSsoReady(ResultCallback<Void> callback) {
        // Covers four cases: both ready calls back at once; missing org or missing options loads
        // only that one; missing both loads options, then org.
        boolean hasValidOrgId = CoreSdk.getInstance().getGroupManager().hasGroup();
        boolean hasReceivedSsoOption = ssoViewModel.hasSsoOption();
        Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}",
                hasValidOrgId, hasReceivedSsoOption);
        if (hasReceivedSsoOption && hasValidOrgId) {
            callback.onCompleted(null);
        } else if (hasReceivedSsoOption && !hasValidOrgId) {
            // Progress is hidden before every completion and error callback, so the HUD never
            // outlives the request.
            showProgress();
            fetchOrgInfo(new ResultCallback<OrgEntity>() {
                @Override
                public void onCompleted(OrgEntity org) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                    callback.onError(errorCode, errorMsg);
                }
            });
        } else if (!hasReceivedSsoOption && hasValidOrgId) {
            showProgress();
            ssoViewModel.fetchSsoOptions(new ResultCallback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption ssoOption) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                    callback.onError(errorCode, errorMsg);
                }
            });
        } else {
            showProgress();
            ssoViewModel.fetchSsoOptions(new ResultCallback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption ssoOption) {
                    // Runs in sequence: the org is loaded only after options succeed, and an
                    // options failure skips the org request.
                    fetchOrgInfo(new ResultCallback<OrgEntity>() {
                        @Override
                        public void onCompleted(OrgEntity org) {
                            hideProgress();
                            callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            hideProgress();
                            callback.onError(errorCode, errorMsg);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                    callback.onError(errorCode, errorMsg);
                }
            });
        }
    }

    private Uri buildSsoUrl(String orgId, String externalIdpId) {
        String domainUrl = BinderAppManager.getInstance().getDomainUrl();
        Uri.Builder builder = Uri.parse(domainUrl).buildUpon();
        // The result is the domain URL plus the path "sp/startSSO", with query values that
        // Uri.Builder encodes; for example, an idp id "abc" and org "o1" give
        // "...&idpid=abc&orgid=o1".
        builder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", "moxo://?action=login")
                .appendQueryParameter("idpid", externalIdpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    private void openSsoUrl(String ssoUrl) {
        // Opening a browser SSO flow ends any pending replay; only an OnBoardingActivity host
        // opens the URL, and any other host ignores it.
        ssoLoginPending = false;
        Uri uri = Uri.parse(ssoUrl);
        Activity activity = getActivity();
        if (activity instanceof OnBoardingActivity) {
            ((OnBoardingActivity) activity).openSsoLoginUrl(uri);
        }
    }

    private void openForgotPassword() {
        // The reset screen receives the domain that is entered right now, so it targets the same
        // site as a login would.
        startActivity(ForgotPasswordActivity.createIntent(getActivity(), getBaseDomain()));
    }

    private void showConnectionError() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    private void updateFingerprintVisibility() {
        // The button shows only when a helper exists and reports itself available.
        fingerprintButton.setVisibility(fingerprintHelper != null && fingerprintHelper.isAvailable() ? View.VISIBLE : View.GONE);
    }

    private void updateContinueState() {
        // Continue stays disabled while the site text is empty or equals only the field's custom
        // suffix; with the flag off it is always enabled.
        if (isSiteNameEnabled() && (TextUtils.equals(siteNameEdit.getText().toString(), siteNameEdit.getCustomSuffix()) || TextUtils.isEmpty(siteNameEdit.getText().toString()))) {
            continueButton.setEnabled(false);
        } else {
            continueButton.setEnabled(true);
        }
    }

    private void updateLoginButton(boolean isByPhoneNumber) {
        if (isByPhoneNumber) {
            // Phone mode needs a valid number and a non-empty password; email mode needs a
            // trimmed, valid email and a non-empty password.
            if (phoneNumberView == null || !phoneNumberView.isValidNumber() || TextUtils.isEmpty
                    (passwordEdit.getText())) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        } else {
            if (emailEdit.getText() == null || !IdUtils.isValidEmail(emailEdit.getText()
                    .toString().trim()) || TextUtils.isEmpty(passwordEdit.getText())) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * Static, so it can be called without a fragment; it reads a nested intent from the
     * "next_task_intent" extra and runs it later through TaskQueue.
     */
    public static void handleNotificationIntent(Intent intent) {
        Log.d(TAG, "runNotificationIntent: ");
        // The AtomicReference gives the anonymous task a final holder for the intent it will
        // start.
        final AtomicReference<Intent> nextIntent = new AtomicReference<>(null);
        if (intent != null) {
            if (intent.hasExtra("next_task_intent")) {
                Intent i = intent.getParcelableExtra("next_task_intent");
                nextIntent.set(i);
                TaskQueue.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public void run(Activity activity) {
                        Intent i = nextIntent.get();
                        Log.d(TAG, "handleNotification: notificationIntent={}", i);
                        if (i != null) {
                            ComponentName cn = i.resolveActivity(activity.getPackageManager());
                            // Starts the intent only if it resolves to an activity in this app's
                            // own package, and clears all four URI-grant flags first so no URI
                            // permission is passed on.
                            if (cn != null && activity.getPackageName().equals(cn.getPackageName())) {
                                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                activity.startActivity(i);
                            }
                        }
                    }
                });
            }
        }
    }

}
