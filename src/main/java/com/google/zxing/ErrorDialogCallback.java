/*
 * A queued task that shows the invalid-link alert, with no button listener, on the activity the
 * queue runs it with. run only forwards to execute.
 */
package com.google.zxing;

import android.app.Activity;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.mepsdk.util.GroupJoinHandler;

class ErrorDialogCallback extends ActivityTask {
    ErrorDialogCallback(AccountLoginCallback accountLoginCallback) {
    }

    @Override
    public void execute(Activity activity) {
        GroupJoinHandler.showInvalidLinkAlert(activity, null);
    }

    public void run(Activity activity) {
        execute(activity);
    }
}
