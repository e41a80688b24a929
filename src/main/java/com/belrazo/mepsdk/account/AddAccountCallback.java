/*
 * Handles the result of adding an account: on success it clears the domain's session timeout,
 * marks the domain active now, then reads the organisation before reporting; on failure it logs
 * and forwards the error.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

class AddAccountCallback implements ResultCallback<AccountEntity> {
    final ResultCallback callback;

    AddAccountCallback(final AccountManager accountManager, final ResultCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(AccountManager.TAG, "addAccount() onCompleted");
        AccountManager.removeSessionTimeout(account.getDomain());
        AccountManager.setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        // The caller hears of success only after readOrg ends, through AddAccountDoneCallback.
        account.readOrg(new AddAccountDoneCallback(this, account));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(AccountManager.TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMsg);
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
