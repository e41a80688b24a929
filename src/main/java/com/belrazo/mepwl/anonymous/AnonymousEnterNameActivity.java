/*
 * A screen that collects a guest's display name and optional email, then joins the meet whose
 * session key start passes in. The join button stays disabled until the trimmed name is non-empty.
 * join shows a progress HUD and calls MEPClient.joinMeetAnonymously. On success the screen closes;
 * on error it stays open behind a generic alert, so the user can try again.
 */
package com.belrazo.mepwl.anonymous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * Joins a meet as a guest: asks for the name (and, if wanted, the email) the others see, then
 * joins the meet of the link anonymously.
 */
public class AnonymousEnterNameActivity extends AppCompatActivity {
    private static final String TAG = "AnonymousEnterName";

    private String meetId;
    private EditText nameEdit;
    private EditText emailEdit;

    /**
     * Reads the meet session key from binder, so binder must not be null; the domain is passed
     * along but onCreate only logs it.
     */
    public static void start(Context context, String domain, UserBinder binder) {
        Intent intent = new Intent(context, AnonymousEnterNameActivity.class);
        intent.putExtra("domain", domain);
        intent.putExtra("meet_id", binder.getMeetSessionKey());
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymous_enter_name);
        meetId = getIntent().getStringExtra("meet_id");
        Log.d(TAG, "onCreate: meetId={}, domain={}", meetId, getIntent().getStringExtra("domain"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Join_Meet);
        toolbar.setNavigationOnClickListener(v -> finish());
        nameEdit = findViewById(R.id.anonymous_name);
        emailEdit = findViewById(R.id.anonymous_email);
        final Button joinButton = findViewById(R.id.anonymous_join);
        // Starts disabled because the name field starts empty and the watcher only runs on edits.
        joinButton.setEnabled(false);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only names count as empty, matching the trim in join.
                joinButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        joinButton.setOnClickListener(v -> join());
    }

    private void join() {
        String name = nameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        ProgressHud.show(this);
        // An empty email is sent as null, so the call receives no email rather than "".
        MEPClient.joinMeetAnonymously(meetId, name, TextUtils.isEmpty(email) ? null : email, null,
                new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // The HUD is dismissed on both outcomes, before the screen finishes or
                        // shows the alert.
                        ProgressHud.dismiss(AnonymousEnterNameActivity.this);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "join: errorCode={}, message={}", errorCode, message);
                        ProgressHud.dismiss(AnonymousEnterNameActivity.this);
                        AppUtils.showSomethingWentWrongAlert(AnonymousEnterNameActivity.this, null);
                    }
                });
    }
}
