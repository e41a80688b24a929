/*
 * Queued task that shows the password-updated snackbar on the content view of the Activity it is
 * run with, and does nothing when that Activity has no content view.
 */
package com.belrazo.mepwl.password;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.mepwl.R;

class PasswordUpdateNotifier extends ActivityTask {
    final ForgotPasswordActivity activity;

    PasswordUpdateNotifier(ForgotPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        SnackbarUtils.makeSnackbarFromRes(root, R.string.Your_password_was_successfully_updated,
                0);
    }

}
