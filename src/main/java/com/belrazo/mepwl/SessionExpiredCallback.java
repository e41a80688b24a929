/*
 * Runs when a local unlink finishes and shows a non-cancelable session-expired dialog titled with
 * the account's brand. Both buttons clear the owner's session-expired flag and call
 * owner.handleTimeoutAction with the same context, entity, forceLogout and intent. They differ
 * only in the fourth argument, true for Log In and false for Dismiss. The shown dialog is kept in
 * owner.sessionExpiredDialog, and the account's domain is removed from owner.sessionTimedOutList.
 * An unlink error is only logged.
 */
package com.belrazo.mepwl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class SessionExpiredCallback implements ResultCallback<Void> {

    final WLApplication owner;
    final Activity activity;
    final AccountEntity entity;
    final Context context;
    final boolean forceLogout;
    final Intent intent;

    SessionExpiredCallback(WLApplication owner, Activity activity, AccountEntity entity, Context context, boolean forceLogout, Intent intent) {
        this.owner = owner;
        this.activity = activity;
        this.entity = entity;
        this.context = context;
        this.forceLogout = forceLogout;
        this.intent = intent;
    }

    @Override
    public void onCompleted(Void result) {
        Log.d("WLApp", "localUnlink: success!");
        Activity activity = this.activity;
        // A dialog needs a live window, so if the stored activity is finishing or destroyed, the
        // tracker's top activity is used to build it instead.
        boolean isActivityDestroyed = activity.isDestroyed() || activity.isFinishing();
        Log.d("WLApp", "localUnlink: isFinishing={}", isActivityDestroyed);
        if (isActivityDestroyed) {
            activity = ActivityTracker.getInstance().getTopActivity();
        }
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(activity);
        builder.setTitle(BinderAppManager.getFormattedString(R.string.Brand_name_Session_expired, entity.getBrandName()))
                .setMessage(BinderAppManager.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(BinderAppManager.getString(R.string.Log_In), (dialog, which) -> {
                    Log.d("WLApp", "showSessionExpiredDialog: click positive button");
                    owner.setSessionExpired(false);
                    owner.handleTimeoutAction(context, entity, forceLogout, true, intent);
                })
                .setNegativeButton(BinderAppManager.getString(R.string.Dismiss), (dialog, which) -> {
                    Log.d("WLApp", "showSessionExpiredDialog: click negative button");
                    // With forceLogout, the logged-out snackbar is queued as a TaskQueue task and
                    // runs on the activity the queue supplies. Otherwise it is shown at once on
                    // context, which must be an Activity for the cast to succeed.
                    if (forceLogout) {
                        TaskQueue.getInstance().enqueue(new UnlinkAction(this, entity));
                    } else {
                        AccountManager.getInstance().showLoggedOutSnackbar((Activity) context, entity);
                    }
                    owner.setSessionExpired(false);
                    owner.handleTimeoutAction(context, entity, forceLogout, false, intent);
                })
                .setCancelable(false);
        owner.sessionExpiredDialog = builder.show();
        // The owner is set to context, which can differ from the activity the dialog was built on
        // when the stored one was finishing.
        owner.sessionExpiredDialog.setOwnerActivity((Activity) context);
        owner.sessionTimedOutList.remove(entity.getDomain());
        Log.d("WLApp", "showSessionExpiredDialog: expired for {}...", entity.getDomain());
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("WLApp", "localUnlink: errorCode={}, message={}", errorCode, errorMsg);
    }
}
