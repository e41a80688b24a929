/*
 * Receives the result of the account-switch check that LinkCheckCallback starts for a scanned
 * link's domain. Choosing an account starts the switch, and an AccountLoginCallback reports back.
 * Cancelling shows the invalid-link alert, whose button resumes camera scanning.
 */
package com.google.zxing;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.GroupJoinHandler;

class AccountChooserCallback implements MepClientInternal.AccountSwitchListener {
    final LinkCheckCallback linkCheck;

    AccountChooserCallback(LinkCheckCallback linkCheckCallback) {
        this.linkCheck = linkCheckCallback;
    }

    @Override
    public void onAccountSelected(AccountEntity account) {
        AccountManager.getInstance().switchAccount(account, new AccountLoginCallback(this));
    }

    @Override
    public void onCancel() {
        GroupJoinHandler.showInvalidLinkAlert(this.linkCheck.activity, this.linkCheck.activity.finishListener);
    }
}
