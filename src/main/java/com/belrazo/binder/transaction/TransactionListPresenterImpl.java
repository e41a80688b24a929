/*
 * Feeds the transaction list from a board interactor. init stores the binder id, creates a
 * FileInteractor2 and registers for both state and user events; attachView then stores the view
 * and requests the profile, so init must run first. Task add, remove and load events are passed to
 * the view while one is attached. Every online-state change refetches all tasks and replaces the
 * list with transactions of status 30 or below. Most other callbacks do nothing.
 */
package com.belrazo.binder.transaction;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class TransactionListPresenterImpl implements TransactionListPresenter,
        BoardInteractor3.UserListener, BoardInteractor3.StateListener {
    private TransactionListView view;
    private BoardInteractor3 interactor;
    private String binderId;

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            // Once the interactor is null, fetchFlow does nothing.
            interactor = null;
        }
    }

    @Override
    public void init(String params) {
        binderId = params;
        interactor = new FileInteractor2();
        interactor.registerStateListener(this);
        interactor.registerUserListener(this);
    }

    /**
     * Simply calls init.
     */
    public void initialize(String params) {
        init(params);
    }

    @Override
    public void attachView(TransactionListView view) {
        this.view = view;
        interactor.fetchUserProfile(binderId, null);
    }

    @Override
    public void detachView() {
        // Later task events are dropped by the view null checks in the forwarding methods.
        view = null;
    }

    @Override
    public void onUsersRemoved(List<WorkflowTask> lwft) {
        if (view != null) {
            view.removeItems(lwft);
        }
    }

    @Override
    public void onUsersAdded(List<WorkflowTask> wfts) {
        if (view != null) {
            view.addItems(wfts);
        }
    }

    @Override
    public void onUsersLoaded(List<WorkflowTask> wft) {
        if (view != null) {
            view.refreshItems(wft);
        }
        // Runs even with no view attached. Tasks with status above 30 are replayed through
        // onUsersRemoved after the refresh, so they leave the list.
        List<WorkflowTask> tasks = new ArrayList<WorkflowTask>();
        for (WorkflowTask wfTask : wft) {
            if (wfTask.getStatus() > 30) {
                tasks.add(wfTask);
            }

        }
        if (!tasks.isEmpty()) {
            onUsersRemoved(tasks);
        }
    }

    @Override
    public void fetchFlow(WorkflowTask wft, ResultCallback<BinderFlow> callback) {
        if (interactor != null) {
            // With no interactor, before init or after cleanup, the callback is never invoked.
            interactor.fetchItemDetail(wft, callback);
        }
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(int i, String s_) {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onError2(int i, String s_) {

    }

    @Override
    public void onWarning(int i, String s_) {

    }

    @Override
    public void onOnlineChanged(boolean b) {
        // The flag's value is not read; going online or offline both trigger a full refetch.
        interactor.fetchUsers(new ResultCallback<List<WorkflowTask>>() {
            @Override
            public void onCompleted(List<WorkflowTask> lwft) {
                List<WorkflowTask> tasks = new ArrayList<WorkflowTask>();
                if (lwft != null) {
                    for (WorkflowTask task : lwft) {
                        // Keeps non-null transactions with status at most 30, the opposite of the
                        // test onUsersLoaded uses for removal: status 30 stays and 31 is dropped.
                        // A null result gives an empty list, which clears the view.
                        if (null != task && task.isTransaction() && task.getStatus() <= 30) {
                            tasks.add(task);
                        }
                    }
                }
                if (view != null) {
                    view.setListItems(tasks);
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onItemsRemoved(List<Member> members) {

    }

    @Override
    public void onItemsAdded(List<Member> list) {

    }

    @Override
    public void onItemsLoaded(List<Member> list) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    @Override
    public void onMemberUpdated(Member member, long l) {

    }
}
