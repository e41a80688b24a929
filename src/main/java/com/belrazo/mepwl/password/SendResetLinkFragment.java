/*
 * Collects an email address or phone number, asks the presenter to send a password reset, and
 * reports the outcome. The domain passed to newInstance travels through the arguments into
 * onCreate, and every reset request carries it. onViewCreated attaches the presenter, binds the
 * views and wires the email watcher, the phone watcher and the email/phone switch, all of which
 * recompute the send button and clear the error row. The presenter answers through
 * showResetResult, onResetFailure (inline error row) or onResetError (alert dialog), and may later
 * call setContinueEnabled once the site's settings load.
 */
package com.belrazo.mepwl.password;

import com.google.i18n.phonenumbers.Phonenumber;

import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;

public class SendResetLinkFragment extends BaseFragment implements SetNewPasswordView, View.OnClickListener,
                                                                   TextWatcher, EditPhoneNumberView.PhoneNumberWatcher {

    private TextInputLayout emailInputLayout;
    private BrandingTextInputEditText emailInput;

    private TextView hintView;
    private TextView errorMessageView;

    private Button sendButton;

    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private EditPhoneNumberView phoneNumberView;

    private Group errorGroup;

    private SetNewPasswordPresenter presenter;

    private String domain;

    /**
     * When the network check fails, the method returns early and hands itself over as the retry
     * action, so a later retry re-runs the whole method. Phone mode passes only the E.164 number
     * and email mode only the trimmed address, and the presenter tells the two apart by which one
     * is empty.
     */
    private void sendResetLink() {
        if (!AppUtils.checkNetworkWithRetry(getContext(), () -> sendResetLink()))
            return;

        if (emailPhoneSwitch.isPhoneNumberSelected()) {
            String e124Number = phoneNumberView.getE164Number();
            presenter.resetPassword(domain, null, e124Number);
        } else {
            String email = emailInput.getText().toString().trim();
            presenter.resetPassword(domain, email, null);
        }
        AppUtils.hideKeyboard(getActivity(), emailInput);
    }

    /**
     * Picks the text from the error code. For 2000 the wording follows the current mode, so the
     * same code reads as phone or email text, and any code other than 2000 or 3000 falls back to
     * the incorrect-email text. The row stays visible until input changes or a reset succeeds.
     */
    private void showErrorMessage(int error, String message) {
        boolean isPhone = emailPhoneSwitch.isPhoneNumberSelected();
        String errorMsg;
        // 2000: the account is no longer active; 3000: the site could not be reached
        switch (error) {
        case 2000:
            errorMsg = isPhone ? getResources().getString(R.string.The_account_associated_with_this_phone_number_is_no_longer_active)
                    : getResources().getString(R.string.The_account_associated_with_this_email_address_is_no_longer_active);
            break;
        case 3000:
            errorMsg = BinderAppManager.getLocalizedString(R.string.Incorrect_site_name);
            break;
        default:
            errorMsg = BinderAppManager.getLocalizedString(R.string.Incorrect_email);
            break;
        }
        errorGroup.setVisibility(View.VISIBLE);
        errorMessageView.setText(errorMsg);
    }

    /**
     * The button is enabled only while the input of the selected mode is valid; switching mode
     * re-evaluates against the other field, so text left in the hidden field does not count.
     */
    private void updateSendButtonState(boolean isPhone) {
        if (isPhone) {
            sendButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            String email = emailInput.getText().toString().trim();
            sendButton.setEnabled(IdUtils.isValidEmail(email));
        }
    }


    /**
     * Hides the row only when the flag is set and the row is actually on screen; every caller
     * passes true.
     */
    private void hideErrorMessage(boolean isPhone) {
        if (isPhone && errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The domain is stored under key_domain, which onCreate reads back. Creating the fragment
     * without arguments leaves domain null, and the presenter then sends the reset without setting
     * up a domain.
     */
    public static SendResetLinkFragment newInstance(String domain) {
        SendResetLinkFragment fragment = new SendResetLinkFragment();
        Bundle args = new Bundle();
        args.putString("key_domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a dialog with a generic title, reason and OK button unless a case overrides them. For
     * 413 the title, reason and button all change. For 3000 only the title and reason change, and
     * only when the device is offline, so a 3000 with a live connection still shows the generic
     * text.
     */
    @Override
    public void onResetError(int error, String message) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getActivity());

        int button = R.string.OK;
        int title = R.string.Something_went_wrong;
        int reason = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        if (error == 413) {
            title = R.string.Too_Many_Requests;
            reason = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
            button = R.string.Dismiss;
        } else if (error == 3000) {
            if (!AppUtils.isNetworkConnected(getActivity())) {
                title = R.string.No_Internet_Connection;
                reason = R.string.Please_try_again_once_you_have_a_network_connection;
            }
        }
        builder.setTitle(title).setMessage(reason).setPositiveButton(button, null);
        builder.show();
    }

    /**
     * Called on success: clears any inline error and hides the keyboard before navigating. If the
     * hosting activity is not a ForgotPasswordNavigator, nothing navigates and the fragment stays
     * on screen.
     */
    @Override
    public void showResetResult(String account, boolean isPhone) {
        errorGroup.setVisibility(View.GONE);
        AppUtils.hideKeyboard(getActivity(), emailInput);

        if (getActivity() instanceof ForgotPasswordNavigator) {
            ((ForgotPasswordNavigator)getActivity()).showPasswordScreen(account, isPhone, false);
        }
    }

    @Override
    public void onResetFailure(int error, String message) {
        showErrorMessage(error, message);
    }

    /**
     * Applied when the site's settings arrive: enabled shows or hides the email/phone switch, and
     * primary can only turn phone mode on, never back to email.
     */
    @Override
    public void setContinueEnabled(boolean enabled, boolean primary) {
        emailPhoneSwitch.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (primary) {
            emailPhoneSwitch.setPhoneNumberSelected(true);
        }
    }

    /**
     * A tap on the switch toggles the mode by current visibility: if the email field is showing,
     * phone gets selected, otherwise email does. The selection listener set in onViewCreated then
     * swaps the fields.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_forgot_password_send) {
            sendResetLink();
        } else if (id == R.id.email_phone_number_switch_forgot_password) {
            boolean isOn = emailInputLayout.isShown();
            emailPhoneSwitch.setPhoneNumberSelected(isOn);
        }
    }


    /**
     * The presenter is created here but attached only in onViewCreated. Without arguments, domain
     * stays null rather than taking the empty default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SendResetLinkPresenter();
        if (getArguments() != null) {
            domain = getArguments().getString("key_domain", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_send_reset_link, container, false);
    }

    /**
     * Detaching also stops the presenter's connection watcher, so a pending connection change no
     * longer starts a request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Only the email field is registered with this watcher, yet the button is re-evaluated for
     * whichever mode the switch currently shows.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSendButtonState(emailPhoneSwitch.isPhoneNumberSelected());
        hideErrorMessage(true);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaching first gives the presenter its interactor and connection watcher before the
        // send button can be tapped.
        presenter.attachView(this);
        emailInputLayout = view.findViewById(R.id.layout_forgot_password_email);
        emailInput = view.findViewById(R.id.et_forgot_password_email);
        sendButton = view.findViewById(R.id.btn_forgot_password_send);
        hintView = view.findViewById(R.id.tv_forgot_password_hint);
        errorMessageView = view.findViewById(R.id.tv_forgot_password_error_msg);
        errorGroup = view.findViewById(R.id.group_forgot_password_error_msg);
        phoneNumberView = view.findViewById(R.id.edit_phone_number_view_forgot_password);
        emailPhoneSwitch = view.findViewById(R.id.email_phone_number_switch_forgot_password);

        Toolbar toolbar = view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);

        emailInput.addTextChangedListener(this);
        emailPhoneSwitch.setOnClickListener(this);
        emailPhoneSwitch.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSelectedListener() {
            @Override
            public void onSelectionChanged(boolean selected) {
                if (selected) {
                    emailInputLayout.setVisibility(View.GONE);
                    phoneNumberView.setVisibility(View.VISIBLE);
                } else {
                    phoneNumberView.setVisibility(View.GONE);
                    emailInputLayout.setVisibility(View.VISIBLE);
                }
                updateSendButtonState(selected);
                hideErrorMessage(true);
            }
        });
        // This first pass uses the group already cached in the SDK: phone sign-up decides whether
        // the switch shows, and isReady selects phone when site names are off and phone is the
        // primary sign-up. loadAccount below then refreshes both through setContinueEnabled.
        boolean canPhone = presenter.hasValidInput();
        emailPhoneSwitch.setVisibility(canPhone ? View.VISIBLE : View.GONE);
        if (presenter.isReady()) {
            emailPhoneSwitch.setPhoneNumberSelected(true);
        }

        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);

        if (presenter != null) {
            presenter.loadAccount(domain);
        }
    }

    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber selectedUser) {
        updateSendButtonState(true);
        hideErrorMessage(true);
    }
}
