/*
 * Screen where the user enters a new password, either after verifying an account with a code or
 * from a reset link token. Factory methods put the inputs in the arguments bundle and keep the
 * listener in a field. onCreate builds the presenter and rules adapter; onViewCreated attaches the
 * presenter, reads the arguments and wires the views; onStart asks for the password rules. While
 * the user types, the adapter's rules decide whether submit is enabled, and a click sends a code
 * or token reset through the presenter. Errors go to dialogs or the invalid-link screen, and
 * success goes to the listener or a snackbar.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.binder.ui.widget.MXListView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.PasswordRulesAdapter;

import java.util.List;

public class SetNewPasswordFragment extends BaseFragment implements SetNewPasswordView, View.OnClickListener {
    /**
     * Bundle keys shared by the factory methods and onViewCreated. A reset by code needs account
     * and verification_code; a reset by link needs token.
     */
    private static String accountKey = "account";
    private static String verificationCodeKey = "verification_code";
    private static String isPhoneNumberKey = "is_phone_number";
    private static String fromProfileKey = "from_profile";
    private static String tokenKey = "token";

    private SetNewPasswordPresenter presenter;

    private TextInputEditText passwordInput;
    private MXListView rulesList;
    private MaterialButton submitButton;
    private PasswordRulesAdapter rulesAdapter;

    /**
     * Copied from the arguments in onViewCreated; onClick uses them to choose between the code
     * reset and the token reset.
     */
    private String account;
    private String verificationCode;
    private boolean isPhoneNumber;
    private String token;

    /**
     * Held only in this field, not in the arguments bundle. A fragment created any way other than
     * the factories has no listener, and success then falls back to a snackbar.
     */
    private PasswordResetListener listener;

    /**
     * Told true once the password is saved, and false when the user asks for a new verification
     * code after the session expired.
     */
    public interface PasswordResetListener {
        void onPasswordResetComplete(boolean wasPasswordReset);
    }

    private void showInvalidLinkDialog() {
        new TintedAlertDialogBuilder(getContext())
                .setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Opens InvalidResetPasswordLinkFragment full screen and finishes the current activity, so
     * going back does not return to this form. Does nothing when detached.
     */
    private void navigateToInvalidLink() {
        if (getActivity() != null) {
            ActivityNavigator.navigateToFullscreenFragment(getActivity(), InvalidResetPasswordLinkFragment.class, null);
            getActivity().finish();
        }
    }

    /**
     * Its only button reports false to the listener so the host can restart verification. With no
     * listener, the dialog just closes.
     */
    private void showSessionExpiredDialog() {
        new TintedAlertDialogBuilder(getContext())
                .setTitle(R.string.Session_Expired)
                .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(R.string.Send_New_Verification_Code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPasswordResetComplete(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Builds a form for the reset-link path. With no account or code in the arguments, onClick
     * falls through to the token.
     */
    public static SetNewPasswordFragment newInstanceWithToken(String token, PasswordResetListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(tokenKey, token);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public static SetNewPasswordFragment newInstance(String account, String verificationCode, boolean isPhoneNumber, boolean fromProfile, PasswordResetListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(accountKey, account);
        args.putBoolean(isPhoneNumberKey, isPhoneNumber);
        args.putString(verificationCodeKey, verificationCode);
        args.putBoolean(fromProfileKey, fromProfile);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Handles errors from the token path. Codes 401, 404 and 2000 replace this screen with the
     * invalid-link screen. Code 3000 shows a dialog whose text depends on whether the network is
     * connected. Any other code shows the invalid-link dialog and keeps the form open.
     */
    @Override
    public void showResetError(int errorCode, String errorMessage) {
        TintedAlertDialogBuilder alert = new TintedAlertDialogBuilder(getActivity());
        int title = -1;
        int message = -1;
        switch (errorCode) {
            case 401:
            case 404:
            case 2000:
                navigateToInvalidLink();
                break;
            case 3000:
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                    title = R.string.No_Internet_Connection;
                } else {
                    title = R.string.Something_went_wrong;
                    message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                }
                alert.setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null);
                alert.show();
                break;
            default:
                showInvalidLinkDialog();
                break;
        }
    }

    /**
     * Handles errors from the code path. Code 2070 offers a new verification code through the
     * session-expired dialog. Code 3000 picks a no-connection or generic message from the current
     * network state. Anything else shows the generic message.
     */
    @Override
    public void showUpdateError(int errorCode, String errorMessage) {
        int title;
        int message;
        switch (errorCode) {
            case 2070:
                showSessionExpiredDialog();
                break;
            case 3000:
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                    title = R.string.No_Internet_Connection;
                } else {
                    title = R.string.Something_went_wrong;
                    message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                }
                TintedAlertDialogBuilder alert = new TintedAlertDialogBuilder(getActivity());
                alert.setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null);
                alert.show();
                break;
            default:
                title = R.string.Something_went_wrong;
                message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                TintedAlertDialogBuilder alert2 = new TintedAlertDialogBuilder(getActivity());
                alert2.setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null);
                alert2.show();
                break;
        }
    }

    /**
     * The text watcher checks the password against the rules held by this adapter. The submit
     * button's enabled state only reflects the new rules from the next text change.
     */
    @Override
    public void showPasswordRules(List<PasswordRule> rules) {
        rulesAdapter.setData(rules);
        rulesAdapter.notifyDataSetChanged();
    }

    /**
     * A host listener takes over on success. Without one, the message is queued as an
     * ActivityTask, so it shows on whatever activity TaskQueue runs it with.
     */
    @Override
    public void showPasswordUpdated() {
        if (listener != null) {
            listener.onPasswordResetComplete(true);
        } else {
            TaskQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public void run(Activity activity) {
                    View contentView = activity.findViewById(android.R.id.content);
                    // Returns quietly if that activity has no content view to anchor the snackbar.
                    if (contentView == null)
                        return;

                    SnackbarUtils.makeSnackbarFromRes(contentView, R.string.Your_password_was_successfully_updated, 0);
                }
            });
        }
    }

    /**
     * The account and code pair takes priority when both are present. If neither the pair nor a
     * token is available, the click does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_set_new_password_change) {
            // Hides the rule list while the request runs; typing or a focus change shows it again.
            rulesList.setVisibility(View.GONE);
            String password = passwordInput.getText().toString();
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(verificationCode)) {
                presenter.resetPasswordWithCode(account, isPhoneNumber, verificationCode, password);
            } else if (!TextUtils.isEmpty(token)) {
                presenter.resetPasswordWithToken(token, password);
            }
        }
    }

    /**
     * Presenter and adapter are created here, before onViewCreated attaches the presenter and
     * binds the adapter to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new SetNewPasswordPresenterImpl();
        rulesAdapter = new PasswordRulesAdapter(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false);
    }

    /**
     * Runs after onViewCreated, which attaches the presenter and sets passwordInput.
     * loadPasswordRules depends on that attach having created the interactor.
     */
    @Override
    public void onStart() {
        super.onStart();

        presenter.loadPasswordRules();
        passwordInput.requestFocusFromTouch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaching first gives the presenter its interactor before onStart loads rules or the
        // user submits.
        presenter.attachView(this);

        // Get arguments
        boolean fromProfile = false;
        Bundle args = getArguments();
        if (args != null) {
            account = args.getString(accountKey);
            verificationCode = args.getString(verificationCodeKey);
            isPhoneNumber = args.getBoolean(isPhoneNumberKey, false);
            fromProfile = args.getBoolean(fromProfileKey, false);
            token = args.getString(tokenKey);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_set_new_password);
        // Opened from the profile, the toolbar gets a back arrow, a title and a raised shadow;
        // otherwise it gets a close icon and no title.
        if (fromProfile) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            toolbar.setTitle(R.string.Forgot_password);
            ((TextView) view.findViewById(R.id.word_set_new_password)).setText(R.string.Back);
            // setElevation exists only from API 21, so older devices keep a flat toolbar. The 4 dp
            // value is converted to pixels for the screen density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(UiUtils.dpToPx(getContext(), 4.0f));
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setTitle(null);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        passwordInput = view.findViewById(R.id.edit_set_new_password);
        rulesList = view.findViewById(R.id.password_rules_set_new_password);
        submitButton = view.findViewById(R.id.btn_set_new_password_change);

        // Consume the Next action on the password field
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning true swallows Next, so the keyboard does not move focus off the only
                // field. Other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    return true;
                }
                return false;
            }
        });

        // Listen for changes (enable the submit button if the password is valid according to
        // the rules)
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = s.toString();
                // Once shown, the list stays visible even if the text is cleared. The button is
                // re-evaluated on every change.
                if (!TextUtils.isEmpty(password)) {
                    rulesList.setVisibility(View.VISIBLE);
                }
                boolean isEnabled = rulesAdapter.isPasswordValid(password);
                submitButton.setEnabled(isEnabled);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Either way the list ends up visible: gaining focus shows it, and losing focus
                // shows it unless it is already displayed.
                if (hasFocus || !rulesList.isShown()) {
                    rulesList.setVisibility(View.VISIBLE);
                }
            }
        });

        rulesList.setAdapter(rulesAdapter);
        submitButton.setOnClickListener(this);
        // Starts disabled because the watcher only runs after the first edit.
        submitButton.setEnabled(false); // enable when passed password validation


    }
}
