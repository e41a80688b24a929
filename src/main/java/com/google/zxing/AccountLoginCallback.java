/*
 * Completes the account switch that AccountChooserCallback starts, and reaches the scan activity
 * and scanned Uri through the chooser's LinkCheckCallback. Whether the switch succeeds or fails,
 * open screens are refreshed and the link is resolved. The exception is an owner as current user:
 * an invalid-link alert is queued and the scan screen closes.
 */
package com.google.zxing;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.TaskQueue;

class AccountLoginCallback implements ResultCallback<Void> {
    final AccountChooserCallback chooser;

    AccountLoginCallback(AccountChooserCallback accountChooserCallback) {
        this.chooser = accountChooserCallback;
    }

    @Override
    public void onCompleted(Void arg0) {
        User2 user = SessionManager.getInstance().getCurrentUser();
        // A null user takes the same path as a non-owner, so the link is resolved under the
        // switched account.
        if (user == null || !user.isOwner()) {
            this.chooser.linkCheck.activity.refreshActivities();
            this.chooser.linkCheck.activity.resolveUri(this.chooser.linkCheck.uri);
            return;
        }
        TaskQueue.getInstance().enqueue(new ErrorDialogCallback(this));
        this.chooser.linkCheck.activity.refreshActivities();
        this.chooser.linkCheck.activity.finish();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        this.chooser.linkCheck.activity.refreshActivities();
        this.chooser.linkCheck.activity.resolveUri(this.chooser.linkCheck.uri);
    }
}
