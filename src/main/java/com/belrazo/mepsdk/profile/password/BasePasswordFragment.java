/*
 * Builds a code-entry screen for one account, created by newPhoneInstance or newEmailInstance with
 * an optional code to check at once. The account, phone flag and code travel in the arguments,
 * while the result listener is set straight on the instance. Typing hides the last error and, once
 * the field is full, looks the code up through UserInteractor; a hit goes to the listener and a
 * miss marks the field. Resending goes through ForgotPasswordPresenter, which answers through
 * showVerificationCodeSent or showError. A resend asked for before the view exists is held in
 * resendPending until onViewCreated.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

/**
 * The verification step of a password reset: the user types the code sent to an email address or a
 * phone number; a code the server accepts goes to the listener with the account's user (null when
 * the account has none). The code can be sent again.
 */
public class BasePasswordFragment extends BaseFragment implements ForgotPasswordView {
    public static final String TAG = "BasePasswordFragment";
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_IS_PHONE = "is_phone_number";
    private static final String ARG_CODE = "verification_code";

    /**
     * resetToken is the verification code the server accepted; it stands for the account in the
     * password reset that follows.
     */
    public interface ResultListener {
        void onCodeVerified(String resetToken, OrgUser user);
    }

    private ResultListener listener;
    private ForgotPasswordPresenter presenter;
    private String account;
    private boolean isPhoneNumber;
    /**
     * Set only by navigateToInvalidLink while codeView is null, and cleared when onViewCreated
     * performs the held resend.
     */
    private boolean resendPending;
    private TextView hintView;
    private TextView errorView;
    private MXVerifyCodeView codeView;

    public static BasePasswordFragment newPhoneInstance(String account, String code, ResultListener listener) {
        return newInstance(account, true, code, listener);
    }

    public static BasePasswordFragment newEmailInstance(String account, String code, ResultListener listener) {
        return newInstance(account, false, code, listener);
    }

    private static BasePasswordFragment newInstance(String account, boolean isPhone, String code, ResultListener listener) {
        BasePasswordFragment fragment = new BasePasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account);
        args.putBoolean(ARG_IS_PHONE, isPhone);
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The code typed before is no longer good (its verification session expired): a new one is
     * sent and the field is cleared. Before the view exists this waits for it.
     */
    public void navigateToInvalidLink() {
        // codeView is null before the view is made and again after onDestroyView, so both cases
        // defer.
        if (codeView == null) {
            resendPending = true;
            return;
        }
        codeView.clear();
        resend();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            account = args.getString(ARG_ACCOUNT);
            isPhoneNumber = args.getBoolean(ARG_IS_PHONE);
        }
        presenter = new ForgotPasswordPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_verify_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached here and detached in onDestroyView, so presenter answers reach this screen only
        // while its views exist.
        presenter.attachView(this);
        Toolbar toolbar = view.findViewById(R.id.toolbar_verify_code);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        hintView = view.findViewById(R.id.tv_verify_code_hint);
        hintView.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, account));
        errorView = view.findViewById(R.id.tv_verify_code_error);
        codeView = view.findViewById(R.id.verify_code_input);
        codeView.setOnCodeChangeListener((v, code) -> {
            errorView.setVisibility(View.GONE);
            codeView.setErrorEnabled(false);
            // Verification starts only when every box is filled; a partly typed code just clears
            // the error.
            if (codeView.isFull()) {
                verify(code);
            }
        });
        view.findViewById(R.id.btn_verify_code_resend).setOnClickListener(v -> resend());
        String code = getArguments() == null ? null : getArguments().getString(ARG_CODE);
        // A held resend takes priority, and then the prefilled code is not checked. Otherwise a
        // prefilled code is checked only when its length equals getmEtNumber(); a shorter or
        // longer one, or null, waits for typing.
        if (resendPending) {
            resendPending = false;
            resend();
        } else if (code != null && code.length() == codeView.getmEtNumber()) {
            verify(code);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
        // Cleared so that later navigateToInvalidLink calls defer and the error callback skips the
        // gone views.
        codeView = null;
    }

    private void resend() {
        // Exactly one of the two is non-null: the account goes in the email slot, or in the phone
        // slot when isPhoneNumber is set.
        presenter.fetchVerificationCode2(isPhoneNumber ? null : account, isPhoneNumber ? account : null);
    }

    private void verify(final String code) {
        Log.d(TAG, "verify(), account={}, isPhone={}", account, isPhoneNumber);
        showProgress();
        // One callback serves both lookups; the code is captured so success can pass it on.
        ResultCallback<OrgUser> callback = new ResultCallback<OrgUser>() {
            @Override
            public void onCompleted(OrgUser user) {
                hideProgress();
                if (listener != null) {
                    listener.onCodeVerified(code, user);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
                // The reply can arrive after the view is destroyed; then nothing is shown.
                if (codeView != null) {
                    codeView.setErrorEnabled(true);
                    errorView.setText(R.string.Incorrect_verification_code_Please_try_again);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        };
        if (isPhoneNumber) {
            UserInteractor.getInstance().getUserByEmail(account, code, callback);
        } else {
            UserInteractor.getInstance().getUserByToken(account, code, callback);
        }
    }

    @Override
    public void showVerificationCodeSent(String account, boolean isPhoneNumber) {
        if (hintView != null) {
            // Refreshes the hint with the account the presenter reports; skipped once the view is
            // gone.
            hintView.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, account));
        }
    }

    @Override
    public void showError(int errorCode) {
        if (errorView != null) {
            // Error code 413 picks the message asking to wait before requesting a new code; any
            // other code picks the generic retry message.
            errorView.setText(errorCode == 413 ? R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                    : R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
