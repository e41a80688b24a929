/*
 * A screen with a message box and a send button. A tap reads the trimmed text and the current
 * OrgMember from SessionManager. It hands the member's email, a display name from ContactNameUtils
 * and the message to UserInteractor.resetPassword with a callback. Progress shows while the call
 * runs; success shows a toast and closes the screen, and failure shows the error message.
 */
package com.belrazo.mepsdk.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.mepsdk.R;

/**
 * Contact support from the profile: the signed-in user writes a message, which goes to the org's
 * support (CONTACT_SUPPORT) with their email and name; the screen closes once it is sent.
 */
public class SupportActivity extends BaseActivity {

    /**
     * The caller's activity serves as the context, so no new-task flag is added.
     */
    public static void start(Activity from) {
        from.startActivity(new Intent(from, SupportActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar_support);
        toolbar.setTitle(R.string.mep_Contact_Support);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        final EditText messageInput = findViewById(R.id.edit_support_message);
        findViewById(R.id.btn_support_send).setOnClickListener(v -> {
            // Trimming makes text that is only whitespace count as empty.
            String message = messageInput.getText().toString().trim();
            OrgMember me = SessionManager.getInstance().getCurrentUser();
            // An empty message or no signed-in user does nothing at all: no progress, no call and
            // no message.
            if (TextUtils.isEmpty(message) || me == null) {
                return;
            }
            showProgress();
            // Both callback paths hide progress, so the spinner never stays up after a reply.
            UserInteractor.getInstance().resetPassword(me.getEmail(), ContactNameUtils.getNameOrDefault(me), message,
                    new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            hideProgress();
                            UiUtils.showToast(SupportActivity.this, R.string.mep_Message_sent);
                            finish();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideProgress();
                            // On error the screen stays open with the typed text kept, so the user
                            // can try again.
                            showError(errorMessage);
                        }
                    });
        });
    }
}
