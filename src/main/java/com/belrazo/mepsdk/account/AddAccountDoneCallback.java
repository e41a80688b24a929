/*
 * Ends the add-account flow after the organisation read, handing the added account to the caller
 * held by AddAccountCallback, if one was given.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;

class AddAccountDoneCallback implements ResultCallback<Void> {
    final AddAccountCallback addCallback;

    final AccountEntity account;

    AddAccountDoneCallback(final AddAccountCallback cb, final AccountEntity acc) {
        addCallback = cb;
        account = acc;
    }

    @Override
    public void onCompleted(Void result) {
        if (null != addCallback.callback) {
            addCallback.callback.onCompleted(account);
        }
    }

    /**
     * A failed organisation read still reports the account as added, and the error code and
     * message are dropped.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        if (null != addCallback.callback) {
            addCallback.callback.onCompleted(account);
        }
    }
}
