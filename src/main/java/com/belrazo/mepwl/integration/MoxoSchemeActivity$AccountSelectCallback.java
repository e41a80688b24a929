package com.belrazo.mepwl.integration;

import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;

/**
 * This callback would be invoked when a user want to switch from one account to another which is
 * referred by the link.
 */
class MoxoSchemeActivity$AccountSelectCallback implements MepClientInternal.AccountSwitchListener {
    final MoxoSchemeActivity$DomainQueryCallback domainQueryCallback;

    MoxoSchemeActivity$AccountSelectCallback(MoxoSchemeActivity$DomainQueryCallback domainQueryCallback) {
        this.domainQueryCallback = domainQueryCallback;
    }

    @Override
    public void onAccountSelected(AccountEntity account) {
        final Snackbar snackbar = AccountManager.getInstance().showSwitchingSnackbar(domainQueryCallback.activity);
        AccountManager.getInstance().switchAccount(account, new MoxoSchemeActivity$AccountSwitchCallback(this, snackbar, account));
    }

    @Override
    public void onCancel() {
        ProgressHud.dismiss2();
        domainQueryCallback.activity.finish();
    }
}
