package com.belrazo.mepwl.integration;

import android.content.DialogInterface;

/**
 * This dismiss listener would be invoked when a session expired dialog was dismissed from account switching.
 */
class MoxoSchemeActivity$DismissRetryListener implements DialogInterface.OnDismissListener {
    final MoxoSchemeActivity$AccountSwitchCallback accountSwitchCallback;

    MoxoSchemeActivity$DismissRetryListener(MoxoSchemeActivity$AccountSwitchCallback accountSwitchCallback) {
        this.accountSwitchCallback = accountSwitchCallback;
    }

    /**
     * Any dismissal of the session-expired dialog finishes the scheme activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        accountSwitchCallback.accountSelectCallback.domainQueryCallback.activity.finish();
    }
}
