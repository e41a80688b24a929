/*
 * Watches connection changes during an account switch. State 1 finishes the switch through
 * AccountManager.completeSwitch, and state 2 fails the caller with code 3000; both then stop the
 * progress listener. Any other state is ignored, so listening goes on. Errors are passed straight
 * to the caller.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

class ConnectionStateListener implements ResultCallback<Integer> {
    final AccountManager accountManager;

    final AccountEntity account;

    final String domain;

    final ResultCallback callback;

    ConnectionStateListener(AccountManager manager, AccountEntity account, String domain, ResultCallback cb) {
        accountManager = manager;
        this.account = account;
        this.domain = domain;
        callback = cb;
    }

    @Override
    public void onCompleted(Integer result) {
        Log.d(AccountManager.TAG, "onConnectionChange, state={}", result);
        // Any value besides 1 and 2 matches no case, which leaves the listener active for a later
        // change.
        switch (result) {
            case 1: {// CONNECTED
                Log.d(AccountManager.TAG, "switchAccount: CONNECTED");
                accountManager.completeSwitch(account, domain, callback);
                accountManager.progressHelper.stopListening();
            }
            break;
            case 2: {
                if (null != callback) {
                    // No message is sent with this code.
                    callback.onError(3000, null);
                }
                accountManager.progressHelper.stopListening();
            }
            break;
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (null != callback) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
