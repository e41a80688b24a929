/*
 * Display contract for the transaction detail presenter, with one call for a workflow's step
 * detail and one for a transaction's status.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Transaction;

public interface TransactionDetailView extends BaseView {
    void showTransactionDetail(BinderFlow binderFlow);

    void showTransactionStatus(Transaction transaction);
}
