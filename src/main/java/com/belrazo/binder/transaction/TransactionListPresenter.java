/*
 * Presenter contract for the transaction list, initialized with a String, that also resolves a
 * task to its flow through a callback.
 */
package com.belrazo.binder.transaction;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.ResultCallback;

public interface TransactionListPresenter extends Presenter<TransactionListView, String> {

    void fetchFlow(WorkflowTask wft, ResultCallback<BinderFlow> callback);
}
