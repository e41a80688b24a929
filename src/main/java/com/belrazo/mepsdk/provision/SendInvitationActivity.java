/*
 * Collects a first name, last name, email and phone number, and invites the person in one of two
 * ways chosen by the intent extras. With the internal extra it sends the invitation through
 * RelationInteractorImpl; on success it sends the local broadcast
 * "action_invite_internal_user_success" and finishes. Otherwise it makes no call itself: it passes
 * the trimmed fields to CreateSocialChannelActivity, with "open_profile" set unless started from
 * the timeline, and finishes at once. The check for an email or phone runs first on both paths.
 */
package com.belrazo.mepsdk.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;

/**
 * Invite someone by name, email and phone number (the invite screen when email invitations are
 * off): an internal user is invited to the org at once (then "action_invite_internal_user_success"
 * is broadcast); a client goes on to the channel choice (CreateSocialChannelActivity), which opens
 * the new conversation, or the client's profile when not invited from the timeline.
 */
public class SendInvitationActivity extends BaseActivity {
    /**
     * Intent extras read in send; both default to false when missing.
     */
    private static final String EXTRA_INTERNAL = "invite_internal";
    private static final String EXTRA_FROM_TIMELINE = "invite_from_timeline";

    /**
     * Returns the same intent as createInviteClientIntent.
     */
    public static Intent newIntent(Context context) {
        return createInviteClientIntent(context);
    }

    public static Intent createInviteClientIntent(Context context) {
        return new Intent(context, SendInvitationActivity.class);
    }

    public static Intent createInviteClientFromTimelineIntent(Context context) {
        // Marks the client invite as coming from the timeline, which turns "open_profile" off.
        return createInviteClientIntent(context).putExtra(EXTRA_FROM_TIMELINE, true);
    }

    public static Intent createInviteInternalIntent(Context context) {
        return new Intent(context, SendInvitationActivity.class).putExtra(EXTRA_INTERNAL, true);
    }

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_send_invitation);
        Toolbar toolbar = findViewById(R.id.toolbar_send_invitation);
        toolbar.setTitle(R.string.mep_Invite);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> finish());
        firstNameInput = findViewById(R.id.edit_invitation_first_name);
        lastNameInput = findViewById(R.id.edit_invitation_last_name);
        emailInput = findViewById(R.id.edit_invitation_email);
        phoneInput = findViewById(R.id.edit_invitation_phone);
        findViewById(R.id.btn_invitation_send).setOnClickListener(v -> send());
    }

    private static String text(EditText input) {
        // Every field is trimmed before use, so whitespace-only input counts as empty.
        return input.getText().toString().trim();
    }

    private void send() {
        String email = text(emailInput);
        String phone = text(phoneInput);
        // Proceeds with a valid email or a non-empty phone. When a phone is given, an invalid
        // email is still passed on as typed. With neither, the error shows on the email field and
        // nothing is sent.
        if (!IdUtils.isValidEmail(email) && TextUtils.isEmpty(phone)) {
            emailInput.setError(getString(R.string.mep_Email_Address));
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_INTERNAL, false)) {
            RelationInteractorImpl interactor = new RelationInteractorImpl();
            // The interactor is set up with the session's API client before sending.
            interactor.addListener(SessionManager.getApiClient(), null);
            showProgress();
            interactor.sendInvites(text(firstNameInput), text(lastNameInput), email, phone, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                    LocalBroadcastManager.getInstance(SendInvitationActivity.this)
                            .sendBroadcast(new Intent("action_invite_internal_user_success"));
                    finish();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    // On failure the screen stays open with the fields as typed.
                    showError(errorMessage);
                }
            });
        } else {
            Bundle args = new Bundle();
            args.putString("is_new_client_first_name", text(firstNameInput));
            args.putString("is_new_client_last_name", text(lastNameInput));
            args.putString("is_new_client_email", email);
            args.putString("is_new_client_phone_num", phone);
            // True unless the intent came from createInviteClientFromTimelineIntent.
            args.putBoolean("open_profile", !getIntent().getBooleanExtra(EXTRA_FROM_TIMELINE, false));
            startActivity(CreateSocialChannelActivity.newIntent(this, args, true));
            // Finishes right after handing off, so the invite screen is not returned to.
            finish();
        }
    }
}
