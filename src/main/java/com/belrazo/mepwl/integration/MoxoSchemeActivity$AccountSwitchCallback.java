/*
 * Receives the outcome of switching to the account chosen for a link. On success it clears the
 * progress overlay, shows the main window and runs the link provider held by the domain query
 * callback through the activity. On failure it clears the overlay and the switching snackbar. It
 * then shows a session-expired dialog, whose dismissal finishes the activity, for error code 408,
 * or otherwise finishes the activity at once.
 */
package com.belrazo.mepwl.integration;

import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.mepsdk.MepClientInternal;

/**
 * This callback would be invoked when an account is selected to switch to.
 */
class MoxoSchemeActivity$AccountSwitchCallback implements ResultCallback<Void> {
    final MoxoSchemeActivity$AccountSelectCallback accountSelectCallback;
    final Snackbar snackbar;
    final AccountEntity account;

    MoxoSchemeActivity$AccountSwitchCallback(MoxoSchemeActivity$AccountSelectCallback accountSelectCallback, Snackbar snackbar, AccountEntity account) {
        this.accountSelectCallback = accountSelectCallback;
        this.snackbar = snackbar;
        this.account = account;
    }

    @Override
    public void onCompleted(Void result) {
        ProgressHud.dismiss2();
        MepClientInternal.showMainWindow(accountSelectCallback.domainQueryCallback.activity, false, false);
        accountSelectCallback.domainQueryCallback.activity.runWhenLoggedIn(accountSelectCallback.domainQueryCallback.provider);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        ProgressHud.dismiss2();
        // The snackbar may be null, so it is copied to a local and dismissed only if it is still
        // shown.
        final Snackbar s = snackbar;
        if (s != null && s.isShown()) {
            s.dismiss();
        }

        if (errorCode == 408) {
            MepClientInternal.showSessionExpiredActivityDialog(
                    accountSelectCallback.domainQueryCallback.activity,
                    account,
                    accountSelectCallback.domainQueryCallback.activity.getIntent(),
                    new MoxoSchemeActivity$DismissRetryListener(this));
        } else {
            accountSelectCallback.domainQueryCallback.activity.finish();
        }
    }
}
