/*
 * openWithToken starts this activity with the token as an extra. onCreate hands that token to a
 * new SetNewPasswordFragment with a listener that always finishes the activity. On success the
 * listener first queues an ActivityTask on TaskQueue, which shows the confirmation snackbar on
 * whatever activity it is later run with.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.mepsdk.R;

/**
 * Sets a new password from the token of a change-password link: hosts SetNewPasswordFragment on
 * the token route and closes once the password is changed, leaving a confirmation on the screen
 * below.
 */
public class SetNewPasswordActivity extends BaseActivity {
    private static final String EXTRA_TOKEN = "token";

    public static void openWithToken(Activity from, String token) {
        Intent intent = new Intent(from, SetNewPasswordActivity.class);
        intent.putExtra(EXTRA_TOKEN, token);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_profile_detail);
        // Only on first creation; after a recreation the fragment manager restores the fragment,
        // and adding again would stack a second copy.
        if (savedInstanceState == null) {
            SetNewPasswordFragment fragment = SetNewPasswordFragment.newInstanceWithToken(
                    getIntent().getStringExtra(EXTRA_TOKEN), new SetNewPasswordFragment.PasswordResetListener() {
                        @Override
                        public void onPasswordResetComplete(boolean wasPasswordReset) {
                            if (wasPasswordReset) {
                                TaskQueue.getInstance().enqueue(new ActivityTask() {
                                    @Override
                                    public void run(Activity activity) {
                                        // The task looks up that activity's content root and shows
                                        // nothing if it is missing.
                                        View contentView = activity.findViewById(android.R.id.content);
                                        if (contentView != null) {
                                            SnackbarUtils.makeSnackbarFromRes(contentView, R.string.Your_password_was_successfully_updated, 0);
                                        }
                                    }
                                });
                            }
                            // Runs for success and failure alike; a failure closes without a
                            // message.
                            finish();
                        }
                    });
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, "SetNewPasswordFragment").commit();
        }
    }
}
