/*
 * Reports the outcome of switching to the next account to the listener held by
 * NextAccountCallback: success names both the old and the new account, failure forwards the error
 * code and message, and nothing happens when there is no listener.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;

class SwitchAccountCallback implements ResultCallback<Void> {
    final NextAccountCallback nextCallback;

    final AccountEntity nextAccount;

    SwitchAccountCallback(NextAccountCallback cb, AccountEntity next) {
        nextCallback = cb;
        nextAccount = next;
    }

    @Override
    public void onCompleted(Void result) {
        if (null != nextCallback.listener) {
            nextCallback.listener.onAccountSwitched(nextCallback.account, nextAccount);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (null != nextCallback.listener) {
            nextCallback.listener.onError(errorCode, errorMsg);
        }
    }
}
