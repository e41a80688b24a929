/*
 * Receives the account to move to after the current one goes. If there is one, it switches to it
 * and SwitchAccountCallback tells the listener about the switch; if the result is null, the
 * listener hears that the last account was removed.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

class NextAccountCallback implements ResultCallback<AccountEntity> {
    final AccountManager accountManager;

    /**
     * The account being left; SwitchAccountCallback also reads it when it reports the switch.
     */
    final AccountEntity account;

    final AccountManager.AccountListener listener;

    NextAccountCallback(AccountManager manager, AccountManager.AccountListener listener, AccountEntity account) {
        accountManager = manager;
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void onCompleted(AccountEntity next) {
        Log.d(AccountManager.TAG, "switchToNextAccount() nextAccount={}", next);
        if (null != next) {
            accountManager.switchAccount(next, new SwitchAccountCallback(this, next));
        } else {
            if (null != listener) {
                listener.onLastAccountRemoved(account);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }
}
