/*
 * Resolves a binder id and a transaction id to one transaction record and hands it to the attached
 * view. fetchTransaction loads the binder, searches its own transaction list when it is a
 * transaction binder, and otherwise goes through loadBinderTransactions. That path creates an
 * interactor, waits for its online-state event, then fetches the task list and searches it by
 * sequence. loadTransaction picks the view call from the result type: a Transaction is shown
 * directly, while a WorkflowTask triggers a second fetch in loadTransactionInfo for its
 * BinderFlow. The view and interactor fields are shared by these callbacks, so results that arrive
 * after detachView or cleanup are dropped.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

import java.util.List;

public class TransactionDetailPresenter implements Presenter<TransactionDetailView, Void> {

    /**
     * Null while no view is attached; every callback that touches it checks first, so results
     * arriving after detachView are discarded.
     */
    private TransactionDetailView view;
    /**
     * Set only by loadBinderTransactions, replaced on each such call, and released and nulled by
     * cleanup; loadTransactionInfo fetches only while it is still set.
     */
    private BoardInteractor3 interactor;

    /**
     * Reports through callback asynchronously: the WorkflowTask whose sequence matches txId, null
     * when none matches, or an error code.
     */
    private void loadBinderTransactions(String binderId, final String txId, final ResultCallback<Object> callback) {
        final ResultCallback<List<WorkflowTask>> workflowTaskCallback = new ResultCallback<List<WorkflowTask>>() {
            @Override
            public void onCompleted(List<WorkflowTask> tasks) {
                WorkflowTask task = findTransactionById(txId, tasks);
                callback.onCompleted(task);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        };

        // The task list is requested only after the interactor reports an online change, not
        // straight after creation.
        BoardInteractor3.NoOpStateListener stateListener = new BoardInteractor3.NoOpStateListener() {
            @Override
            public void onOnlineChanged(boolean online) {
                // The interactor may already have been cleaned up or replaced by a later call when
                // this event arrives.
                if (interactor != null) {
                    interactor.fetchUsers(workflowTaskCallback);
                }
            }

            @Override
            public void onError2(int code, String errorMsg) {
                if (callback != null) {
                    callback.onError(code, errorMsg);
                }
            }

            @Override
            public void onWarning(int code, String warning) {
                // Warnings reach the caller through onError, so it sees them with the same
                // signature as errors.
                if (callback != null) {
                    callback.onError(code, warning);
                }
            }
        };

        // Each call releases any previous interactor and registers this call's listener, with its
        // txId and callback, on a new one.
        if (interactor != null) {
            interactor.cleanup();
        }
        interactor = new FileInteractor2();
        // The listener is registered before the fetch starts, so state changes that the fetch
        // causes can reach it.
        interactor.registerStateListener(stateListener);
        interactor.fetchUserProfile(binderId, null);
    }

    /**
     * Fetches the BinderFlow detail for a task through the current interactor and shows it; errors
     * are ignored. For tasks found on a transaction binder, this flow creates no interactor, so
     * the fetch runs only if an earlier call left one in place.
     */
    private void loadTransactionInfo(WorkflowTask transaction) {
        if (interactor != null) {
            interactor.fetchItemDetail(transaction, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow binderFlow) {
                    if (view == null) {
                        return;
                    }
                    // A null flow leaves the view as it was.
                    if (binderFlow != null) {
                        view.showTransactionDetail(binderFlow);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Linear search that compares the string form of each sequence with id. For example, sequence
     * 7 matches "7" but not "07". Returns the first match, or null for no match or an empty list.
     */
    private WorkflowTask findTransactionById(String id, List<? extends WorkflowTask> transactions) {
        for (WorkflowTask transaction : transactions) {
            if (String.valueOf(transaction.getSequence()).equals(id)) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Null results are only logged. Other result types and errors produce no view update.
     */
    public void loadTransaction(final String binderId, final String txId) {
        fetchTransaction(binderId, txId, new ResultCallback<Object>() {
            @Override
            public void onCompleted(Object object) {
                if (object == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}", binderId, txId);
                } else if (object instanceof Transaction) {
                    if (view == null) {
                        return;
                    }
                    view.showTransactionStatus((Transaction) object);
                } else if (object instanceof WorkflowTask) {
                    loadTransactionInfo((WorkflowTask) object);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void initialize(Void response) {

    }

    @Override
    public void attachView(TransactionDetailView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    /**
     * Uses a fresh BinderInteractorImpl that is not kept in a field, so cleanup does not reach it.
     * The callback gets null when the binder is missing or no transaction matches txId.
     */
    public void fetchTransaction(final String binderId, final String txId, final ResultCallback<Object> callback) {
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.fetchBinder(binderId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onCompleted(null);
                } else {
                    // Transaction binders carry their transactions, so they are searched directly
                    // without a second interactor.
                    if (userBinder.isTransaction()) {
                        WorkflowTask transaction = findTransactionById(txId, userBinder.retrieveTransactions());
                        callback.onCompleted(transaction);
                    } else {
                        loadBinderTransactions(binderId, txId, callback);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

}
