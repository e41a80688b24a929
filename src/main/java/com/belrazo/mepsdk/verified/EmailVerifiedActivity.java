/*
 * Shows a profile's email address on a screen that reuses the support-message layout. When its
 * send button is pressed, it asks UserInteractor to send a verification code to that address.
 * start passes only the email through the intent; onCreate reads it back and shows the outcome in
 * the same disabled text field.
 */
package com.belrazo.mepsdk.verified;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.mepsdk.R;

/**
 * Email verification of a profile's email address: a verification code is sent to it on request.
 */
public class EmailVerifiedActivity extends BaseActivity {
    private static final String EXTRA_EMAIL = "email";

    public static void start(Activity from, User2 user) {
        Intent intent = new Intent(from, EmailVerifiedActivity.class);
        // A null user puts a null extra, so the field is empty and the request is made with a null
        // email.
        intent.putExtra(EXTRA_EMAIL, user == null ? null : user.getEmail());
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar_support);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        final String email = getIntent().getStringExtra(EXTRA_EMAIL);
        final TextView textView = findViewById(R.id.edit_support_message);
        // Disabled so the address cannot be edited; the field only displays text.
        textView.setEnabled(false);
        textView.setText(email);
        findViewById(R.id.btn_support_send).setOnClickListener(v ->
                UserInteractor.getInstance().setUserRole(email, null, 1, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // On success the field's text is replaced by the sent-code message with
                        // the address filled in. A failure leaves the text as it was and shows the
                        // error.
                        textView.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, email));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showError(errorMessage);
                    }
                }));
    }
}
