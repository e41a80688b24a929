/*
 * Handles links that open a transaction inside a group. isValid accepts only an action of exactly
 * view, checked case-sensitively, with a nonempty id and transaction_id. handle reads the same two
 * parameters, asks TransactionProcessor whether the transaction is in that group, and reports
 * through the callback. Progress is shown around the check and hidden on both outcomes before the
 * result is reported.
 */
package com.belrazo.mepwl.integration;

import app.link.base.ChatProvider;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;

class TransactionLink extends ChatProvider {
    public interface TransactionLinkCallback extends ChatProvider.Callback {
        void openTransactionDetail(String groupId, String transactionId);
    }

    private final TransactionLinkCallback callback;

    public TransactionLink(@NonNull Uri uri, @NonNull TransactionLinkCallback callback) {
        super(uri);
        this.callback = callback;
    }

    @Override
    public void handle() {
        String groupId = uri.getQueryParameter("id");
        String tranId = uri.getQueryParameter("transaction_id");
        // handle checks the parameters again, so a call made without isValid reports an invalid
        // link instead of starting the lookup.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(tranId)) {
            callback.onInvalidLink();
        } else {
            callback.showProgress();
            TransactionProcessor.checkTransactionInBinder(groupId, tranId, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean param) {
                    callback.hideProgress();
                    // A false result is reported as an invalid link, and a lookup error becomes
                    // onError; only true opens the detail screen.
                    if (param) {
                        callback.openTransactionDetail(groupId, tranId);
                    } else {
                        callback.onInvalidLink();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.hideProgress();
                    callback.onError();
                }
            });
        }
    }

    @Override
    public boolean isValid() {
        String action = uri.getQueryParameter("action");
        if (!"view".equals(action)) {
            return false;
        }
        String groupId = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        String tranId = uri.getQueryParameter("transaction_id");
        if (TextUtils.isEmpty(tranId)) {
            return false;
        }
        return true;
    }
}
