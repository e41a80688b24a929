/*
 * Receives the outcome of a logout started from AddAccountFragment's already-logged-in dialog.
 * Removing an account, removing the last account and switching accounts each continue the
 * fragment's inherited domain check, and only a switch sets mIsAccountSwitched; errors are
 * ignored.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;

class SwitchAccountListener implements AccountManager.AccountListener {
    final AddAccountFragment fragment;

    SwitchAccountListener(AddAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLastAccountRemoved(AccountEntity oldAccount) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onAccountRemoved(AccountEntity oldAccount) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
        // Set before the check, so AddAccountActivity shows the main window when it later
        // finishes.
        fragment.mIsAccountSwitched = true;
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onError(int errorCode, String message) {
        // No-op
    }

}
