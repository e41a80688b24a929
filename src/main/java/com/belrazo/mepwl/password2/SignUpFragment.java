/*
 * Runs a multi-page account verification and sign-up screen on a ViewFlipper: enter an email or
 * phone number, type the emailed code, fill in a profile and password, or land on an
 * existing-account or conflict page. onCreate reads the Bundle built by one of the static
 * factories into the flow type, user, account, QR token and code, and picks how to build the
 * PasswordPresenter. onViewCreated wires every page's widgets, picks the first page and only then
 * attaches the view, so presenter callbacks always find the widgets in place. The presenter
 * answers through the PasswordView methods, which switch pages, often after a 1500 ms pause, and
 * start or cancel the resend countdown held in pendingRunnable on the shared main-thread handler.
 */
package com.belrazo.mepwl.password2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PhoneNumberFormatter;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.binder.ui.widget.MXListView;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLogoView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.PasswordRulesAdapter;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricManager;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.List;

/**
 * Serves as the PasswordView for the presenter built in onCreate. The widget fields below are
 * assigned only in onViewCreated, and only when the arguments pass validation.
 */
public class SignUpFragment extends BaseFragment implements PasswordView, BaseActivity.ItemChangeListener {
    public static final String TAG = SignUpFragment.class.getSimpleName();
    /**
     * Created with the fragment on the main thread, so every runnable posted here runs on the UI
     * thread. It carries the 1500 ms page delays, the resend countdown and the code-sent timeout.
     * Only the runnable stored in pendingRunnable can be removed from it later.
     */
    private final Handler handler = new Handler();
    /**
     * Read once per instance. It decides the page backgrounds, the toolbar and root colour, and
     * whether the logos are shown.
     */
    private final boolean siteNameEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
    /**
     * Overwritten in onCreate by args.getInt("type"). That call returns 0 when the key is missing,
     * which matches neither flow constant, so invalidArguments stays true and the page closes
     * itself.
     */
    private int flowType = SignUpFragment.FLOW_VERIFICATION_EMAIL_OR_PHONE;
    /**
     * Decides which presenter slot receives the QR token, whether the job title field is shown,
     * which presenter call submitSignUp makes, and which user status counts as a match in
     * showUserStatus. It comes from "is_normal_user", is replaced by user.isOwner() when a user is
     * known, and is restored from the arguments when the email page opens.
     */
    private boolean isNormalUserFlag = false;
    private PasswordPresenter presenter;

    private Toolbar toolbar;

    private String email;
    private String phoneNumber;
    private ViewFlipper pageFlipper;

    private TextView errorText;
    private EditText emailInput;
    private EditPhoneNumberView phoneInput;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private View continueButton;

    private MXVerifyCodeView verifyCodeView;
    /**
     * Holds the code either from the "code" argument or from a fully typed code view. It is
     * cleared by a partial code and by showRetryDelay, and it is what submitSignUp passes to the
     * presenter.
     */
    private String verificationCode = null;
    private TextView verifySubtitle;
    private TextView verifyErrorText;
    private TextView resendCountText;
    private TextView sendCodeButton;
    private View confirmedView;
    private View codeSentView;

    /**
     * Holds at most one tracked runnable: the resend countdown or the code-sent timeout.
     * onRequestDone and onDestroyView remove it and set it to null. The countdown checks for null
     * to stop itself.
     */
    private Runnable pendingRunnable = null;

    /**
     * Rebuilt from object and item ids in onCreate, replaced in showUserStatus when the ownership
     * flag matches, and cleared when the email page opens. When it is non-null, the profile page
     * is prefilled and back from that page goes to the invited page.
     */
    private OrgUser user;
    private String qrToken;

    private TextView titleView;

    private BrandingTextInputLayout invitedIdGroup;
    private EditText invitedIdInput;

    private EditText passwordInput;

    private BrandingTextInputLayout firstNameGroup;
    private EditText firstNameInput;
    private BrandingTextInputLayout lastNameGroup;
    private EditText lastNameInput;
    private BrandingTextInputLayout jobTitleGroup;
    private EditText jobTitleInput;

    private MXListView passwordRulesList;
    private PasswordRulesAdapter passwordRulesAdapter;

    private View existingLoginButton;
    private View submitButton;

    /**
     * Set by onCreate and read once at the top of onViewCreated. When true, the fragment presses
     * back and skips all view setup.
     */
    private boolean invalidArguments;

    /**
     * Stored under "type" in the arguments. The verify flow starts from an email, phone or QR
     * token and a code, and the sign-up flow starts from a sign-up token plus a known user.
     */
    private static final int FLOW_VERIFICATION_EMAIL_OR_PHONE = 100;
    private static final int FLOW_VERIFICATION_SIGN_UP = 200;

    /**
     * The user must not be null. Only the object and item ids are stored, and onCreate rebuilds an
     * OrgUser from them to read its email, phone and owner flag. A non-empty code together with
     * that user passes validation and opens directly on the profile page.
     */
    public static Bundle createVerifyArgs(OrgUser user, boolean isPhoneNumber, String code) {
        Bundle args = new Bundle();
        args.putInt("type", FLOW_VERIFICATION_EMAIL_OR_PHONE);
        args.putString("object_id", user.getObjectId());
        args.putString("item_id", user.getId());
        args.putBoolean("is_phone_number", isPhoneNumber);
        args.putString("code", code);
        return args;
    }

    /**
     * Carries no code, so onCreate accepts these arguments only when qrToken is non-empty. The
     * user then starts on the email page.
     */
    public static Bundle createQrArgs(String qrToken, boolean normalUser) {
        Bundle args = new Bundle();
        args.putInt("type", FLOW_VERIFICATION_EMAIL_OR_PHONE);
        args.putString("qr_token", qrToken);
        args.putBoolean("is_normal_user", normalUser);
        return args;
    }

    /**
     * With a non-empty code, onCreate needs both the account and the default RM token; the account
     * is stored as phoneNumber or email according to isPhoneNumber. With an empty code, only the
     * token is checked and the user starts on the email page.
     */
    public static Bundle createAccountArgs(String account, boolean isPhoneNumber, boolean normalUser, String code) {
        Bundle args = new Bundle();
        args.putInt("type", FLOW_VERIFICATION_EMAIL_OR_PHONE);
        args.putString("account", account);
        args.putBoolean("is_phone_number", isPhoneNumber);
        args.putBoolean("is_normal_user", normalUser);
        // The sign-up goes through the org's default RM, as the welcome page's Sign up does.
        args.putString("qr_token", CoreSdk.getInstance().getGroupManager().getGroup().getDefaultRm());
        args.putString("code", code);
        return args;
    }

    /**
     * The QR token is added only when it is non-empty. onCreate rejects these arguments unless
     * both the sign-up token and the ids are present.
     */
    public static Bundle createSignUpTokenArgs(String token, OrgUser user, String qrToken) {
        Bundle args = new Bundle();
        args.putInt("type", FLOW_VERIFICATION_SIGN_UP);
        args.putString("sign_up_token", token);
        args.putString("object_id", user.getObjectId());
        args.putString("item_id", user.getId());
        if (!TextUtils.isEmpty(qrToken)) {
            args.putString("qr_token", qrToken);
        }
        return args;
    }

    /**
     * Prefers the email already known from the arguments or the user. The typed field is read only
     * when that email is empty, so input typed while an email is stored is ignored.
     */
    private String getEmailOrInput() {
        if (TextUtils.isEmpty(email)) {
            return getTrimmedText(emailInput);
        } else {
            return email;
        }
    }

    /**
     * Falls back to the phone widget's E.164 form when no phone number came from the arguments or
     * the user.
     */
    private String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneInput.getE164Number();
        } else {
            return phoneNumber;
        }
    }

    /**
     * Returns an empty string for a null Editable, so callers can test emptiness without a null
     * check.
     */
    private static String getTrimmedText(EditText input) {
        Editable editable = input.getText();
        return editable == null ? "" : editable.toString().trim();
    }

    /**
     * Reads the arguments on each call. Only a non-empty "code" in the verify flow counts, and in
     * that case the first page is the profile page and onBackPressed leaves back handling to the
     * host.
     */
    private boolean isCodePrefilled() {
        return isVerifyFlow() && !TextUtils.isEmpty(getArguments().getString("code"));
    }

    private boolean isVerifyFlow() {
        return flowType == FLOW_VERIFICATION_EMAIL_OR_PHONE;
    }

    private boolean isSignUpFlow() {
        return flowType == FLOW_VERIFICATION_SIGN_UP;
    }

    /**
     * The QR token is dropped when "is_normal_user" is true, or when the key is absent and
     * isNormalUserFlag is true. For example, token "t" with an owner user gives a login intent
     * with a null token. Nothing happens once the fragment is detached.
     */
    private void startOnBoarding(String email, String phoneNumber) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        String qrToken = this.qrToken;
        if (!TextUtils.isEmpty(qrToken) && getArguments().getBoolean("is_normal_user", isNormalUserFlag)) {
            qrToken = null;
        }
        startActivity(OnBoardingActivity.createLoginIntent(activity, null, email, phoneNumber, qrToken, true));
    }

    public static SignUpFragment newInstance(Bundle args) {
        SignUpFragment f = new SignUpFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Site-name mode uses the onboarding drawable; otherwise the page is plain white.
     */
    private void applyPageBackground(View view) {
        if (siteNameEnabled) {
            view.setBackgroundResource(R.drawable.on_boarding_bg);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The logo is laid out only in site-name mode and is removed from layout otherwise.
     */
    private void setupLogo(MXCompoundedLogoView logo) {
        if (siteNameEnabled) {
            logo.setupLogo(Gravity.CENTER_VERTICAL | Gravity.START, false, siteNameEnabled);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the arguments, decides invalidArguments, and builds the presenter even when the
     * arguments are invalid, so the presenter is never null after this point. The rules adapter is
     * created here, outside the view lifecycle, and receives its data from showPasswordRules.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as invalid, so any path that does not set it explicitly, including an unknown
        // flow type, closes the page.
        invalidArguments = true;
        Bundle args = getArguments();
        // An empty Bundle makes every getter return its default, which leads to the invalid path
        // described above.
        if (args == null) {
            args = new Bundle();
        }
        flowType = args.getInt("type");
        qrToken = args.getString("qr_token");
        String signUpToken = args.getString("sign_up_token");
        verificationCode = args.getString("code");
        isNormalUserFlag = args.getBoolean("is_normal_user", false);
        String account = args.getString("account");
        boolean isPhoneNumber = args.getBoolean("is_phone_number", false);

        String objectId = args.getString("object_id");
        String itemId = args.getString("item_id");
        // Both ids are needed to rebuild the user. Once it is rebuilt, its email, phone and owner
        // flag override whatever the arguments said.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            user = new OrgUser(objectId, itemId);
            email = user.getEmail();
            phoneNumber = user.getPhoneNumber();
            isNormalUserFlag = user.isOwner();
        }
        if (flowType == FLOW_VERIFICATION_EMAIL_OR_PHONE) {
            if (TextUtils.isEmpty(verificationCode)) {
                invalidArguments = TextUtils.isEmpty(qrToken);
            } else if (user != null){
                invalidArguments = false;
            } else if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(qrToken)) {
                if (isPhoneNumber) {
                    phoneNumber = account;
                    invalidArguments = false;
                } else {
                    email = account;
                    invalidArguments = false;
                }
            } else {
                invalidArguments = true;
            }
        } else if (flowType == FLOW_VERIFICATION_SIGN_UP) {
            if (user != null) {
                isNormalUserFlag = user.isOwner();
            }
            // The sign-up flow is valid only with both a sign-up token and a rebuilt user.
            invalidArguments = TextUtils.isEmpty(signUpToken) || user == null;
        }
        // In the verify flow the QR token goes into the first presenter slot for non-owners and
        // the second for owners. The account passed is the phone or the email according to the
        // argument flag. For example, with a non-owner and token "t", the call is (t, null, email,
        // false).
        if (isVerifyFlow()) {
            presenter = new PasswordPresenterImpl(isNormalUserFlag ? null : qrToken, isNormalUserFlag ? qrToken : null, isPhoneNumber ? phoneNumber : email, isPhoneNumber);
        } else {
            presenter = new PasswordPresenterImpl(signUpToken, user, qrToken);
        }
        passwordRulesAdapter = new PasswordRulesAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is the root field inherited from BaseFragment. The root background follows the
        // same site-name rule as the toolbar.
        mRootView = inflater.inflate(R.layout.fragment_signup, container, false);
        mRootView.setBackgroundColor(getResources().getColor(siteNameEnabled ? R.color.clr_m0_onboarding_background : R.color.white));
        return mRootView;
    }

    /**
     * Removes the tracked countdown or timeout so it cannot touch released views. The countdown's
     * own null check also stops any tick that is already queued.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // Returns before any widget is looked up or the presenter is attached, so no later
        // callback runs for an invalid page.
        if (invalidArguments) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        toolbar = view.findViewById(R.id.signup_toolbar);
        // The lambda captures the activity read when the view was created, not the one at click
        // time.
        toolbar.setNavigationOnClickListener(v -> {
            if (activity != null) {
                activity.onBackPressed();
            }
        });
        toolbar.setBackgroundColor(getResources().getColor(siteNameEnabled ? R.color.clr_m0_onboarding_background : R.color.white));

        ImageView ivBelrazoLogo = view.findViewById(R.id.iv_belrazo_logo);
        // setForceDarkAllowed exists only from API 29, so the logo keeps its own colours under
        // forced dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ivBelrazoLogo.setForceDarkAllowed(false);
        }
        // In dark mode on API 29 and above, the white variant of the logo replaces the default
        // one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(getActivity())){
            ivBelrazoLogo.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        }
        ivBelrazoLogo.setVisibility(siteNameEnabled ? View.VISIBLE : View.GONE);

        pageFlipper = view.findViewById(R.id.signup_viewflipper);

        applyPageBackground(view.findViewById(R.id.email_content_view));
        setupLogo(view.findViewById(R.id.signup_email_page_logo));

        errorText = view.findViewById(R.id.signup_email_page_error);
        View emailGroup = view.findViewById(R.id.signup_email_page_email_group);
        emailInput = view.findViewById(R.id.signup_email_page_email);
        // Every edit hides the error line and enables Continue only for a syntactically valid
        // trimmed email.
        emailInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);
                continueButton.setEnabled(IdUtils.isValidEmail(s.toString().trim()));
            }
        });
        // The email field and the phone widget start in opposite visibility, based on whether the
        // presenter reports the phone as verified.
        emailGroup.setVisibility(presenter.isPhoneVerified() ? View.GONE : View.VISIBLE);
        phoneInput = view.findViewById(R.id.signup_email_page_edit_phone_number);
        phoneInput.setFragmentManager(getFragmentManager());
        // Like the email watcher, but validity comes from the phone widget's own number check.
        phoneInput.setPhoneNumberWatcher(s -> {
            errorText.setVisibility(View.GONE);
            continueButton.setEnabled(phoneInput.isValidNumber());
        });
        phoneInput.setVisibility(presenter.isPhoneVerified() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch = view.findViewById(R.id.signup_email_page_switch);
        continueButton = view.findViewById(R.id.signup_email_page_continue);
        continueButton.setEnabled(false);
        // Phone mode registers through presenter.submitSignUp with the E.164 number. In email
        // mode, the session's current user is checked at click time: if sign-up is required, the
        // account is stored and the profile page opens with no code step. Otherwise
        // presenter.submitLogin sends the code.
        continueButton.setOnClickListener(v -> {
            if (emailPhoneSwitch.isPhoneSelected()) {
                presenter.submitSignUp(phoneInput.getE164Number());
            } else if (CoreSdk.getInstance().getSession().getCurrentUser().isSignUpRequired()) {
                presenter.setLoginAccount(getTrimmedText(emailInput));
                showPage(FLOW_SIGNUP);
            } else {
                presenter.submitLogin(getTrimmedText(emailInput));
            }
        });

        // Switching modes swaps the visible field and re-derives the Continue state from whichever
        // field is now shown.
        emailPhoneSwitch.setOnSelectedListener(isPhoneSelected -> {
            if (isPhoneSelected) {
                emailGroup.setVisibility(View.GONE);
                phoneInput.setVisibility(View.VISIBLE);
                continueButton.setEnabled(phoneInput.isValidNumber());
            } else {
                emailGroup.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.GONE);
                continueButton.setEnabled(IdUtils.isValidEmail(getTrimmedText(emailInput)));
            }
        });
        // The switch is visible only when the presenter reports the account as locked, and it can
        // be toggled only when the phone is verified.
        emailPhoneSwitch.setVisibility(presenter.isAccountLocked() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setSwitchEnabled(presenter.isPhoneVerified());

        applyPageBackground(view.findViewById(R.id.verification_content_view));
        setupLogo(view.findViewById(R.id.signup_verify_page_logo));

        resendCountText = view.findViewById(R.id.signup_verify_page_count);
        verifySubtitle = view.findViewById(R.id.signup_verify_page_subtitle);
        verifyCodeView = view.findViewById(R.id.signup_verify_page_code);
        verifyCodeView.setFocusable(true);
        // Focusing a box while every box is filled calls onSetupDone, which clears the entered
        // code so it can be typed again.
        verifyCodeView.setOnChildFocusChangeListener(focused -> {
            if (focused && verifyCodeView.isFull()) {
                onSetupDone();
            }
        });
        // Any change hides the error. A partial code clears verificationCode. A code whose length
        // equals getmEtNumber() is stored, the code view and resend button are locked, and
        // checkAccountStatus is called. The result comes back through the view callbacks, and
        // showRetryDelay unlocks both controls.
        verifyCodeView.setOnCodeChangeListener((instance, code) -> {
            verifyErrorText.setVisibility(View.GONE);
            if (code.length() != verifyCodeView.getmEtNumber()) {
                verificationCode = null;
                verifyCodeView.setErrorEnabled(false);
            } else {
                verificationCode = code;
                verifyCodeView.setEnabled(false);
                sendCodeButton.setEnabled(false);
                presenter.checkAccountStatus(code);
            }
        });
        confirmedView = view.findViewById(R.id.signup_verify_page_confirmed);
        verifyErrorText = view.findViewById(R.id.signup_verify_page_error);
        sendCodeButton = view.findViewById(R.id.signup_verify_page_send);
        // Disabled until the presenter answers; onRequestDone or showRetryDelay enable it again.
        sendCodeButton.setOnClickListener(v -> {
            sendCodeButton.setEnabled(false);
            presenter.confirmSetup();
        });
        codeSentView = view.findViewById(R.id.signup_verify_page_code_sent);

        applyPageBackground(view.findViewById(R.id.invited_content_view));
        setupLogo(view.findViewById(R.id.signup_invited_page_logo));
        // From the invited page, Continue moves on to the profile form.
        view.findViewById(R.id.signup_invited_page_continue).setOnClickListener(v -> showPage(FLOW_SIGNUP));

        applyPageBackground(view.findViewById(R.id.submit_content_view));
        setupLogo(view.findViewById(R.id.signup_submit_page_logo));

        // Next moves from the invited id to the password, then to the first name, then to the last
        // name. Returning false for any other id or action leaves the default IME handling in
        // place.
        TextView.OnEditorActionListener inputActionListener = (v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_NEXT) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.signup_submit_page_invited_id) {
                passwordInput.requestFocus();
                return true;
            }
            if (id == R.id.signup_submit_page_password) {
                firstNameInput.requestFocus();
                return true;
            }
            if (id == R.id.signup_submit_page_first_name) {
                lastNameInput.requestFocus();
                return true;
            }
            return false;
        };

        // Shared by the password and both name fields. Submit is enabled only when the adapter
        // accepts the password and both names are non-blank after trimming; the job title is
        // optional. It reads fields assigned further down, which are set before any text change
        // can fire.
        SimpleTextWatcher submitButtonWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = passwordInput.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    passwordRulesList.setVisibility(View.VISIBLE);
                }
                boolean enabled = passwordRulesAdapter.isPasswordValid(password);
                enabled = enabled && !TextUtils.isEmpty(getTrimmedText(firstNameInput));
                enabled = enabled && !TextUtils.isEmpty(getTrimmedText(lastNameInput));
                submitButton.setEnabled(enabled);
            }
        };

        titleView = view.findViewById(R.id.signup_submit_page_title);
        invitedIdGroup = view.findViewById(R.id.signup_submit_page_invited_id_group);
        // Shows errors on the invited id in warning red, which setInvitedIdError also uses to tint
        // its icon.
        invitedIdGroup.setHintDisabledColorEnabled(false);
        invitedIdGroup.setCustomErrorColor(getResources().getColor(R.color.warning_red));
        invitedIdInput = view.findViewById(R.id.signup_submit_page_invited_id);

        passwordInput = view.findViewById(R.id.signup_submit_page_password);
        passwordInput.setOnEditorActionListener(inputActionListener);
        passwordInput.addTextChangedListener(submitButtonWatcher);
        // Gaining focus always reveals the rules list. Once the list is shown, it stays visible
        // after focus leaves.
        passwordInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus || passwordRulesList.getVisibility() != View.VISIBLE) {
                passwordRulesList.setVisibility(View.VISIBLE);
            }
        });
        passwordRulesList = view.findViewById(R.id.signup_submit_page_password_rules);
        passwordRulesList.setAdapter(passwordRulesAdapter);

        firstNameGroup = view.findViewById(R.id.signup_submit_page_first_name_group);
        firstNameInput = view.findViewById(R.id.signup_submit_page_first_name);
        firstNameInput.setOnEditorActionListener(inputActionListener);
        firstNameInput.addTextChangedListener(submitButtonWatcher);

        lastNameGroup = view.findViewById(R.id.signup_submit_page_last_name_group);
        lastNameInput = view.findViewById(R.id.signup_submit_page_last_name);
        lastNameInput.addTextChangedListener(submitButtonWatcher);

        jobTitleGroup = view.findViewById(R.id.signup_submit_page_job_title_group);
        jobTitleInput = view.findViewById(R.id.signup_submit_page_job_title);

        submitButton = view.findViewById(R.id.signup_submit_page_submit);
        // Submitting only opens the terms dialog. The request itself is sent from onClickPositive
        // once the user agrees.
        submitButton.setOnClickListener(v -> {
            setInvitedIdError(false, null);
            showTermsDialog();
        });

        applyPageBackground(view.findViewById(R.id.existed_content_view));
        setupLogo(view.findViewById(R.id.signup_existed_page_logo));
        // Inserts the app's display name into the welcome-back subtitle.
        String appName = getResources().getString(R.string.app_name);
        ((TextView)view.findViewById(R.id.signup_existed_page_subtitle))
            .setText(getResources().getString(R.string.Welcome_back_to_x_Please_log_in_to_continue, appName));
        // Its click handler is attached in showExistingAccount, where the account to log in with
        // becomes known.
        existingLoginButton = view.findViewById(R.id.signup_existed_page_login);

        applyPageBackground(view.findViewById(R.id.conflict_content_view));
        setupLogo(view.findViewById(R.id.signup_conflict_page_logo));
        // The conflict page only offers a route to the contact screen.
        view.findViewById(R.id.signup_conflict_page_contact_us).setOnClickListener(v -> {
            Intent intent = ContactUsActivity.newIntent(activity);
            startActivity(intent);
        });

        // The sign-up flow and a prefilled code both skip the email and code pages. Every other
        // verify start opens on the email page.
        if (isSignUpFlow()) {
            showPage(FLOW_SIGNUP);
        } else if (isCodePrefilled()) {
            showPage(FLOW_SIGNUP);
        } else {
            showPage(FLOW_EMAIL);
        }
        // Attached last so that any callback the presenter makes during attach finds every widget
        // assigned.
        presenter.attachView(this);
    }

    /**
     * These values are passed straight to setDisplayedChild, so each must equal the position of
     * its page among the flipper's children in the layout. onBackPressed compares the displayed
     * child against FLOW_EMAIL, FLOW_CHECK and FLOW_SIGNUP.
     */
    private static final int FLOW_EMAIL = 0;
    private static final int FLOW_CHECK = 1;
    private static final int FLOW_INVITED = 2;
    private static final int FLOW_SIGNUP = 3;
    private static final int FLOW_EXISTING = 4;
    private static final int FLOW_CONFLICT = 5;
    /**
     * Besides flipping the page, each branch resets that page's state. The email page forgets the
     * user, email and phone and restores the ownership flag from the arguments, so later reads
     * fall back to the typed input.
     */
    private void showPage(int which) {
        pageFlipper.setDisplayedChild(which);
        if (which == FLOW_EMAIL) {
            setBackNavigationVisible(true);
            user = null;
            email = null;
            phoneNumber = null;
            isNormalUserFlag = getArguments().getBoolean("is_normal_user", false);
        } else if (which == FLOW_CHECK) {
            setBackNavigationVisible(true);
            // Outside sign-up mode the shown account is the email. In sign-up mode it is the typed
            // international number when no phone is stored, otherwise the stored phone formatted
            // for display.
            String text = !presenter.isSignUpMode() ? getEmailOrInput() : TextUtils.isEmpty(phoneNumber) ? phoneInput.getInternationalNumber() : PhoneNumberFormatter.formatPhoneNumber(phoneNumber);
            String subtitle = getResources().getString(R.string.We_just_sent_a_verification_code_to_your_email, text);
            verifySubtitle.setText(subtitle);
            // Each visit to the code page starts with an empty, enabled code view and no
            // confirmation or error.
            onSetupDone();
        } else if (which == FLOW_SIGNUP) {
            // The profile page hides the back arrow. A hardware back press is still handled in
            // onBackPressed.
            setBackNavigationVisible(false);
            setInvitedIdError(false, null);
            // Only the sign-up flow shows the invited id, with its hint and text taken from the
            // stored email, or from the user's formatted phone when there is no email. If both are
            // empty, the field keeps its previous contents.
            if (isSignUpFlow()) {
                titleView.setText(R.string.Create_your_account);
                invitedIdGroup.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(email)) {
                    invitedIdGroup.setHint(getResources().getString(R.string.Email_Address));
                    invitedIdInput.setText(email);
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    invitedIdGroup.setHint(getResources().getString(R.string.Phone_Number));
                    invitedIdInput.setText(PhoneNumberFormatter.getFormattedUserPhone(user));
                }
            } else {
                titleView.setText(R.string.Setup_your_profile);
                invitedIdGroup.setVisibility(View.GONE);
            }
            if (user != null) {
                firstNameInput.setText(user.getFirstName());
                lastNameInput.setText(user.getLastName());
                jobTitleInput.setText(user.getTitle());
                // External users get their name fields disabled, so the prefilled names are what
                // gets submitted.
                if (user.isExternal()) {
                    firstNameGroup.setEnabled(false);
                    lastNameGroup.setEnabled(false);
                } else {
                    firstNameGroup.setEnabled(true);
                    lastNameGroup.setEnabled(true);
                }
            } else {
                firstNameInput.setText("");
                lastNameInput.setText("");
                jobTitleInput.setText("");
                firstNameGroup.setEnabled(true);
                lastNameGroup.setEnabled(true);
            }
            // The job title appears only for owners; submitSignUp sends it only on the sign-up and
            // owner paths.
            jobTitleGroup.setVisibility(isNormalUserFlag ? View.VISIBLE : View.GONE);
            // The password is cleared on every visit and Submit starts disabled until the watcher
            // accepts the inputs again.
            passwordInput.requestFocus();
            passwordInput.setText(null);
            passwordRulesList.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        } else {
            setBackNavigationVisible(true);
        }
    }

    /**
     * Returns early when the error state already matches, so a second call with the same flag is
     * ignored. For example, (true, "A") followed by (true, "B") keeps "A" shown and does not add
     * the icon twice.
     */
    private void setInvitedIdError(boolean enabled, String message) {
        if (invitedIdGroup.isErrorEnabled() == enabled) return;

        if (enabled) {
            invitedIdGroup.setErrorEnabled(true);
            invitedIdGroup.setError(message);

            // mutate keeps the tint off other users of the same drawable. LightingColorFilter
            // multiplies by black and adds warning red, turning every opaque pixel into that red
            // while keeping its alpha.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_meet_warning).mutate();
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.warning_red)));
            invitedIdInput.setCompoundDrawables(null, null, drawable, null);
        } else {
            invitedIdGroup.setErrorEnabled(false);
            invitedIdInput.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * The toolbar's click listener stays set; only the icon is added or removed.
     */
    private void setBackNavigationVisible(boolean visible) {
        if (visible) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Hides the keyboard first so the dialog is not covered. The fragment handles both buttons,
     * and the "terms_of_service" tag is how the callbacks recognise this dialog.
     */
    private void showTermsDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        
        UiUtils.hideKeyboard(activity);
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setTitle(R.string.Terms_of_Service);
        builder.setMessage(R.string.By_creating_an_account_you_agree);
        builder.setNegativeButton(R.string.View_terms_policies, this);
        builder.setPositiveButton(getString(R.string.I_agree).toUpperCase(), this);
        super.showDialog(builder.create(), "terms_of_service");
    }

    /**
     * Viewing the terms opens the policies URL only when one is configured; a null URL does
     * nothing.
     */
    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            URL url = BinderAppManager.getInstance().getPoliciesUrl();
            if (url != null) {
                UiUtils.openUrl(getActivity(), url.toString());
            }
        }
    }

    /**
     * Agreeing is the only route to submitSignUp.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            submitSignUp();
        }
    }

    /**
     * The password is sent untrimmed and the names trimmed. The sign-up flow uses the presenter
     * built with the sign-up token. Owners in the verify flow sign up with the stored code and the
     * job title. Other verify users log in with the code and no job title.
     */
    private void submitSignUp() {
        String password = passwordInput.getText().toString();

        String firstName = getTrimmedText(firstNameInput);
        String lastName = getTrimmedText(lastNameInput);
        String clientId = getString(R.string.moxo_client_id);
        String locale = getTrimmedText(jobTitleInput);
        if (isSignUpFlow()) {
            presenter.signUpWithEmail(password, firstName, lastName, locale, clientId);
        } else if (isNormalUserFlag) {
            presenter.signUpWithDetails(verificationCode, firstName, lastName, locale, password, clientId);
        } else {
            presenter.loginWithDetails(verificationCode, firstName, lastName, password, clientId);
        }
    }

    /**
     * Clears the stored code so it is not reused. Type 100 and type 200 each pick an error
     * message; any other type shows no new text but still marks the code view as an error and
     * unlocks the view and resend button.
     */
    @Override
    public void showRetryDelay(int type) {
        verificationCode = null;
        if (type == 100) {
            verifyErrorText.setText(R.string.Incorrect_verification_code_Please_try_again);
            verifyErrorText.setVisibility(View.VISIBLE);
        } else if (type == 200) {
            verifyErrorText.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
            verifyErrorText.setVisibility(View.VISIBLE);
        }
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        sendCodeButton.setEnabled(true);
    }

    /**
     * Handled only in the verify flow without a prefilled code. From the email page the host
     * handles back. From the code page the countdown is cancelled and the email page opens. From
     * the profile page with a known user, the invited page opens. From any other page, the email
     * page opens.
     */
    @Override
    public boolean onBackPressed() {
        if (isVerifyFlow() && !isCodePrefilled()) {
            int current = pageFlipper.getDisplayedChild();
            if (current == FLOW_EMAIL) return false;
            if (current == FLOW_CHECK) {
                onRequestDone();
            } else if (current == FLOW_SIGNUP && user != null) {
                showPage(FLOW_INVITED);
                return true;
            }
            showPage(FLOW_EMAIL);
            return true;
        }
        return false;
    }

    /**
     * A successful code request moves to the code page, which also resets the code view.
     */
    @Override
    public void onRegistered() {
        showPage(FLOW_CHECK);
    }

    /**
     * Replaces the rules shown under the password; the text watcher validates against these rules.
     */
    @Override
    public void showPasswordRules(List<PasswordRule> rules) {
        passwordRulesAdapter.setData(rules);
        passwordRulesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showConflictPage() {
        showPage(FLOW_CONFLICT);
    }

    /**
     * Hands the current account to the onboarding login, preferring stored values over typed input
     * for both the email and the phone.
     */
    @Override
    public void showEmailInUse() {
        startOnBoarding(getEmailOrInput(), getPhoneNumber());
    }

    /**
     * Retry re-posts the presenter's runnable on a fresh main-thread Handler, so it runs after
     * this dialog callback returns. Dismiss does nothing.
     */
    @Override
    public void retryLater(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Resources res = getResources();
        MXAlertDialog.showDialogWithCallbacks(activity,
                res.getString(R.string.No_Internet_Connection),
                res.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.Retry, R.string.Dismiss,
                new MXAlertDialog.PositiveCallback() {
                    @Override
                    public void onPositive() {
                        new Handler().post(runnable);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }

    /**
     * Shows the confirmation mark, locks the code input, and after 1500 ms restores the resend
     * controls. In the verify flow it then returns to the email page with an inactive-account
     * message for the phone or the email and a disabled Continue.
     */
    @Override
    public void navigateToVerify(boolean isPhoneNumber) {
        confirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            onRequestDone();
            if (isVerifyFlow()) {
                continueButton.setEnabled(false);
                errorText.setText(isPhoneNumber ? R.string.The_account_associated_with_this_phone_number_is_no_longer_active : R.string.The_account_associated_with_this_email_address_is_no_longer_active);
                errorText.setVisibility(View.VISIBLE);
                showPage(FLOW_EMAIL);
            }
        }, 1500);
        verifyCodeView.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }

    /**
     * Starts the 60-second resend countdown on the handler and replaces the resend button with the
     * countdown text.
     */
    @Override
    public void navigateSignUpNext() {
        pendingRunnable = new ResendCountdownRunnable();
        handler.post(pendingRunnable);
        resendCountText.setVisibility(View.VISIBLE);
        codeSentView.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.GONE);
    }

    /**
     * Shows the code-sent notice for 2000 ms; ClearPendingRunnable then brings the resend button
     * back through onRequestDone.
     */
    @Override
    public void finishLogin() {
        pendingRunnable = new ClearPendingRunnable();
        handler.postDelayed(pendingRunnable, 2000);
        resendCountText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
    }

    /**
     * After the 1500 ms confirmation pause, the login button is bound to the account given here
     * and the existing-account page opens.
     */
    @Override
    public void showExistingAccount(String email, String phoneNumber) {
        confirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            onRequestDone();
            existingLoginButton.setOnClickListener(v -> startOnBoarding(email, phoneNumber));
            showPage(FLOW_EXISTING);
        }, 1500);
        verifyCodeView.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }

    /**
     * Cancels the tracked runnable and puts the resend area back in its idle state, with the
     * button shown and enabled.
     */
    @Override
    public void onRequestDone() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        resendCountText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.VISIBLE);
        sendCodeButton.setEnabled(true);
    }

    /**
     * Clears and unlocks the code view and hides both the error and the confirmation mark.
     */
    @Override
    public void onSetupDone() {
        verifyCodeView.clear();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyErrorText.setVisibility(View.GONE);
        confirmedView.setVisibility(View.GONE);
    }

    /**
     * The field is updated only when the reported ownership matches isNormalUserFlag. After 1500
     * ms the lambda reads the parameter, not the field: null opens the profile page, a match opens
     * the invited page, and a mismatch opens the conflict page. For example, flag false with an
     * owner user leads to the conflict page.
     */
    @Override
    public void showUserStatus(OrgUser user) {
        if (user != null && user.isOwner() == isNormalUserFlag) {
            this.user = user;
        }
        confirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            onRequestDone();
            if (user == null) {
                showPage(FLOW_SIGNUP);
            } else if (user.isOwner() == isNormalUserFlag) {
                showPage(FLOW_INVITED);
            } else {
                showConflictPage();
            }
        }, 1500);
        verifyCodeView.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }


    @Override
    public void showError() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        AppUtils.showSomethingWentWrongDialog(activity, null);
    }

    @Override
    public void showTooLarge() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        new TintedAlertDialogBuilder(activity)
                .setTitle(R.string.Too_Many_Requests)
                .setMessage(R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Runs after the account is created. Credentials are saved under the stored base domain using
     * the phone when the verify flow has phone selected or a phone is stored, and the email
     * otherwise. On completion, home opens, then the presenter's chat if there is one, this
     * activity finishes, and remaining onboarding activities are closed.
     */
    @Override
    public void navigateNext() {
        Activity activity = getActivity();
        if (activity == null) return;
        BiometricManager biometricManager = new BiometricManager(activity);
        String password = passwordInput.getText().toString();
        BiometricManager.BiometricListener biometricListener = new BiometricManager.BiometricListener() {
            @Override
            public void onComplete() {
                MepNavigator.openHomeWithUri(activity, null, "signup");

                String chatId = presenter.getChatId();
                if (!TextUtils.isEmpty(chatId)) {
                    MEPClient.openChat(chatId, 0L, null);
                }
                activity.finish();
                if (!(activity instanceof OnBoardingActivity)) {
                    ActivityTracker.getInstance().finishAllOf(OnBoardingActivity.class);
                }
            }

            @Override
            public void onError(String s, String s1, int flag) {

            }
        };
        boolean isPhoneNumber = (isVerifyFlow() && emailPhoneSwitch.isPhoneSelected()) || !TextUtils.isEmpty(phoneNumber);
        if (isPhoneNumber) {
            biometricManager.saveCredentials((String) SharedPrefsUtils.getPreference(getContext(), "key_pref_app_base_domain", ""),
                    getPhoneNumber(),
                    password,
                    300,
                    biometricListener);
        } else {
            biometricManager.saveCredentials((String) SharedPrefsUtils.getPreference(getContext(), "key_pref_app_base_domain", ""),
                    getEmailOrInput(),
                    password,
                    100,
                    biometricListener);
        }
    }

    /**
     * The dialog's only button requests a fresh code through the presenter's current mode and then
     * opens the code page right away, without waiting for the answer.
     */
    @Override
    public void showTermsRequired() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        new TintedAlertDialogBuilder(activity)
                .setTitle(R.string.Session_Expired)
                .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(R.string.Send_New_Verification_Code, (dialog, which) -> {
                    if (presenter.isSignUpMode()) {
                        presenter.submitSignUp(getPhoneNumber());
                    } else {
                        presenter.submitLogin(getEmailOrInput());
                    }
                    onRegistered();
                })
                .show();
    }

    /**
     * Each tick shows the remaining seconds and reposts itself one second later, counting from 60
     * down to 1. The run after the one that shows 1 calls onRequestDone. It stops without
     * resetting anything if pendingRunnable was cleared or the fragment no longer has a context.
     */
    private final class ResendCountdownRunnable implements Runnable {
        private int remaining = 60;

        @Override
        public void run() {
            if (remaining <= 0) {
                onRequestDone();
                return;
            }
            if (pendingRunnable == null || getContext() == null) {
                return;
            }
            resendCountText.setText(getResources().getString(R.string.Resend_in_xs, remaining));
            remaining--;
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Used by finishLogin to end the code-sent notice once its delay passes.
     */
    private final class ClearPendingRunnable implements Runnable {
        @Override
        public void run() {
            onRequestDone();
        }
    }

    /**
     * Supplies empty before and after callbacks, so the watchers above only override
     * onTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
