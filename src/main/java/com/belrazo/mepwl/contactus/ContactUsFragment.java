/*
 * Contact form that acts as the view for a ContactUsPresenter. It creates the presenter in
 * onCreate, attaches it once the layout exists in onViewCreated, and detaches it in onDestroyView.
 * The fragment is its own TextWatcher on the name, email and message fields, so each edit
 * re-evaluates whether sending is allowed. Tapping send checks the network and passes the fields
 * to the presenter. The presenter then calls back showProgress, then onMessageSent or showError,
 * then hideProgress.
 */
package com.belrazo.mepwl.contactus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

public class ContactUsFragment extends BaseFragment implements ContactUsView, TextWatcher {

    /**
     * Created in onCreate, before any view callback. It holds this fragment as its view only
     * between attachView in onViewCreated and detachView in onDestroyView.
     */
    private ContactUsPresenter presenter;

    private View progressView; // Progress bar
    private EditText nameField;
    private EditText emailField;
    private EditText messageField;
    private Button sendButton;

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * On a failed network check, this same method is handed over as the retry action, so a retry
     * re-reads the fields at that moment. Only the email is trimmed; name and message are sent as
     * typed, and the presenter takes the email first.
     */
    private void sendContactUs() {
        if (!AppUtils.checkNetworkWithRetry(getContext(), () -> sendContactUs()))
            return;
        String name = nameField.getText().toString();
        String email = emailField.getText().toString().trim();
        String message = messageField.getText().toString();
        presenter.submitMessage(email, name, message);
        AppUtils.hideKeyboard(getActivity(), emailField);
    }

    @Override
    public void showProgress() {
        // Hiding the button while progress shows stops a second tap during a request; hideProgress
        // swaps both back.
        progressView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * The snackbar is queued to an activity instead of shown on this fragment's view, which finishActivitiesAbove
     * then leaves.
     */
    @Override
    public void onMessageSent() {
        TaskQueue.getInstance().enqueue(new ActivityTask() {
            @Override
            public void run(Activity activity) {
                SnackbarUtils.makeSnackbarFromRes(activity.findViewById(android.R.id.content), R.string.Message_sent, Snackbar.LENGTH_SHORT);
            }
        });
        ActivityTracker.getInstance().finishActivitiesAbove(ActivityTracker.getInstance().findActivity(OnBoardingActivity.class));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enabled only when name and message are non-blank after trimming and the trimmed email
        // passes IdUtils.isValidEmail. For example, a name of three spaces keeps the button
        // disabled. This watcher is registered on all three fields, so editing any one of them
        // re-checks all three.
        boolean isEnabled = nameField != null && nameField.getText().toString().trim().length() > 0 &&
                        emailField != null && IdUtils.isValidEmail(emailField.getText().toString().trim()) &&
                        messageField != null && messageField.getText().toString().trim().length() > 0;
        sendButton.setEnabled(isEnabled);
    }

    @Override
    public void showError() {
        FragmentActivity activity = getActivity();
        // getActivity returns null once the fragment is detached, and the dialog needs an activity
        // as its context, so the error is not shown then.
        if (activity == null)
            return;
        TintedAlertDialogBuilder alertDialogBuilder =
                new TintedAlertDialogBuilder(activity);
        alertDialogBuilder
                .setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(
                        R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        alertDialogBuilder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ContactUsPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After detaching, the presenter's callbacks see a null view and skip the widgets of the
        // destroyed layout.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_contact_us);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        progressView = view.findViewById(R.id.layout_contact_us_progressbar);
        nameField = (EditText) view.findViewById(R.id.et_contact_us_name);
        emailField = (EditText) view.findViewById(R.id.et_contact_us_email);
        messageField = (EditText) view.findViewById(R.id.et_contact_us_message);
        sendButton = (Button) view.findViewById(R.id.btn_contact_us_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendContactUs();
            }
        });
        // Starts disabled because afterTextChanged runs only on edits, and the fields start empty.
        sendButton.setEnabled(false);
        nameField.addTextChangedListener(this);
        emailField.addTextChangedListener(this);
        messageField.addTextChangedListener(this);
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }
}
