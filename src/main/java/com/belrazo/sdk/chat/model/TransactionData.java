package com.belrazo.sdk.chat.model;

/**
 * A transaction button the user tapped, handed to the host app when the transaction has no
 * callback URL of its own.
 */
public class TransactionData {
    public final String binderId;
    public final long transactionSequence;
    public final String stepSequence;
    public final String actionId;
    public final String payload;
    public final String callbackUrl;
    public final long stepTimeout;

    public TransactionData(String binderId, long transactionSequence, String stepSequence, String actionId,
                           String payload, String callbackUrl, long stepTimeout) {
        this.binderId = binderId;
        this.transactionSequence = transactionSequence;
        this.stepSequence = stepSequence;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }
}
