/*
 * Presents a checklist screen on top of a binder interactor. initialize registers on the EventBus
 * and builds the interactor with this object as both its binder-list and member listener, so
 * attachView must follow it; before that, interactor-backed calls do nothing. attachView loads the
 * newest checklist with its tasks and fetches the list used for duplicate-name checks.
 * Multi-request edits share pendingCount and createRequestCallback, so the view hears one
 * onOperationsCompleted or onOperationFailed when the last counted request ends. cleanup releases
 * the interactor, clears state and unregisters from the EventBus.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.vo.ChecklistItem;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChecklistPresenterImpl
        extends BasePresenter<ChecklistView, BinderFlow>
        implements ChecklistPresenter, BinderInteractor4.BinderListListener,
        BinderInteractor4.MemberListener {

    private static final String TAG = "ChecklistPresenterImpl";

    private BinderInteractor4 interactor;
    /**
     * Number of counted requests still in flight. Callers increment it before each request that
     * uses createRequestCallback, and that callback decrements it on either outcome.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * The last entry returned by fetchMyBinders, or null when none has been loaded. Binder
     * callbacks compare it by reference, and a null value makes onBindersUpdated reload.
     */
    private NamedEntity currentChecklist;
    /**
     * Filled by fetchPendingRequests in attachView and read only by isChecklistNameTaken; until
     * that callback arrives it is null.
     */
    private List<Checklist> members;

    /**
     * Creates a checklist task for the given item
     *
     * @param checklist The checklist of the checklist task
     * @param item      The checklist item
     */
    private void createChecklistTask(NamedEntity checklist, ChecklistItem item) {
        // This method does not touch pendingCount; each caller increments it first so the
        // decrement in the shared callback balances it.
        if (interactor != null) {
            showProgress();
            interactor.addMembers(checklist, item.getText(), item.getAssignees(), createRequestCallback());
        }
    }

    /**
     * Skips silently when the name is empty or equals the name of any loaded entry. Otherwise item
     * texts become the contents array; for example, items "a" and "b" give {"a", "b"}.
     */
    private void createChecklistIfValid(String name, List<ChecklistItem> items) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (isChecklistNameTaken(name)) {
            return;
        }

        // Stays null for a null or empty item list, so addTags receives null rather than an empty
        // array.
        String[] contents = null;
        if (items != null && !items.isEmpty()) {
            contents = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                contents[i] = items.get(i).getText();
            }
        }

        requestCreateChecklist(name, contents);
    }

    private void requestCreateChecklist(String name, String[] contents) {
        if (interactor != null) {
            interactor.addTags(name, contents, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {}

                @Override
                public void onError(int i, String s) {}
            });
        }
    }

    /**
     * Creates checklist tasks for new checklist item list. For each item in add operation will
     * create a checklist task request
     *
     * @param checklist The checklist of the checklist item
     * @param items     The checklist item to create
     */
    private void createChecklistTasks(NamedEntity checklist, List<ChecklistItem> items) {
        if (checklist == null || items == null || items.isEmpty()) {
            return;
        }

        for (ChecklistItem item : items) {
            // Every item is counted before its request, so with three items the count reaches 3,
            // and only the third completion or failure hides progress and notifies the view.
            pendingCount.incrementAndGet();
            createChecklistTask(checklist, item);
        }
    }

    private boolean isChecklistNameTaken(String name) {
        // Before fetchPendingRequests has answered, no name counts as taken.
        if (members == null) {
            return false;
        }
        for (Checklist checklist : members) {
            if (TextUtils.equals(checklist.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subscribes and load checklist tasks of passed checklist
     *
     * @param checklist The current checklist
     */
    private void loadChecklistTasks(final NamedEntity checklist) {
        Log.i(TAG, "subscribeChecklistTasks");
        if (interactor != null) {
            showProgress();
            // On success, progress is hidden and the checklist is passed to the view along with
            // its tasks; on error the failure is only logged and progress hidden, and the view is
            // not told.
            interactor.fetchMembers(checklist, new ResultCallback<List<Task>>() {
                @Override
                public void onCompleted(List<Task> response) {
                    hideProgress();
                    if (view != null) {
                        view.showChecklistTasks(checklist, response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeChecklistTasks errorCode = {}, message = {}",
                            errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Subscribes and loads all available checklists
     */
    private void loadChecklists() {
        Log.i(TAG, "subscribeChecklists");
        if (interactor != null) {
            showProgress();
            interactor.fetchMyBinders(new ResultCallback<List<NamedEntity>>() {
                @Override
                public void onCompleted(List<NamedEntity> response) {
                    // A null or empty result shows the view with no checklist and no tasks.
                    // Otherwise the last element is taken (index 2 of a three-element list), and
                    // progress stays up until the task fetch in loadChecklistTasks ends.
                    if (response == null || response.isEmpty()) {
                        // no checklist yet
                        hideProgress();
                        if (view != null) {
                            view.showChecklistTasks(null, null);
                        }
                    } else {
                        // use latest checklist
                        currentChecklist = response.get(response.size() - 1);
                        loadChecklistTasks(currentChecklist);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeChecklists errorCode = {}, message = {}",
                            errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    private void updateChecklistItems(NamedEntity checklist, String name, List<String> users) {
        if (interactor != null) {
            showProgress();
            // Uses the counted callback; updateChecklist increments pendingCount before calling
            // this.
            interactor.inviteMembers(checklist, name, users, createRequestCallback());
        }
    }

    @Override
    public void onMembersAdded(List<Task> items) {
        Log.i(TAG, "onChecklistTasksUpdated");
        if (view != null) {
            view.updateChecklistTasks(items);
        }
    }

    /**
     * Adds task to existing checklist
     *
     * @param checklist The parent checklist
     * @param task      The new task text
     * @param assignees The assignees list
     */
    @Override
    public void addTask(NamedEntity checklist, String task, List<String> assignees) {
        if (interactor != null) {
            showProgress();
            // This callback is not counted, so it only hides progress and never triggers
            // onOperationsCompleted.
            interactor.addMembers(checklist, task, assignees, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Deletes checklist
     *
     * @param checklist The checklist to delete
     */
    @Override
    public void deleteChecklist(NamedEntity checklist) {
        if (interactor != null && checklist != null) {
            // No progress is shown here; the view learns of the deletion only on success, and
            // errors are only logged.
            interactor.removeBinderMember(checklist, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.onChecklistDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteChecklist errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * Reloads checklist data
     */
    @Override
    public void cancelChanges() {
        Log.i(TAG, "reload");
        // Re-fetches checklists and then the newest checklist's tasks, so the view is redrawn from
        // interactor data.
        loadChecklists();
    }

    @Override
    public void onBindersLoaded(List<NamedEntity> binders) {
        Log.i(TAG, "onChecklistsUpdated");
        // The match uses reference identity, so only the very instance held in currentChecklist
        // triggers the view callback.
        for (NamedEntity checklist : binders) {
            if (checklist == currentChecklist) {
                if (view != null) {
                    view.onCurrentChecklistUpdated();
                }
            }
        }
    }

    @Override
    public void onBindersUpdated(List<NamedEntity> binders) {
        Log.i(TAG, "onChecklistsCreated");
        // Reloads only while no checklist has been selected yet.
        if (currentChecklist == null) {
            cancelChanges();
        }
    }

    @Override
    public void onBindersRemoved(List<NamedEntity> binders) {
        Log.i(TAG, "onChecklistsDeleted");
        for (NamedEntity checklist : binders) {
            if (checklist == currentChecklist) {
                if (view != null) {
                    view.onCurrentChecklistDeleted();
                }
            }
        }
    }

    @Override
    public void onMembersUpdated(List<Task> tasks) {
        Log.i(TAG, "onChecklistTasksCreated");
        if (view != null) {
            view.onChecklistTasksAdded(tasks);
        }
    }

    @Override
    public void onMembersRemoved(List<Task> response) {
        Log.i(TAG, "onChecklistTasksDeleted");
        if (view != null) {
            view.onChecklistTasksRemoved(response);
        }
    }

    /**
     * Shared callback for counted requests; hides progress once no request is pending
     */
    protected ResultCallback createRequestCallback() {
        return new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // Using <= 0 means the last of the counted requests closes the batch. With a count
                // of 2, the first completion leaves 1 and does nothing, and the second reaches 0,
                // hides progress and notifies the view.
                if (pendingCount.decrementAndGet() <= 0) {
                    hideProgress();
                    if (view != null) {
                        view.onOperationsCompleted();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // Every failure is shown at once, but onOperationFailed fires only when this
                // failure is the last pending request; if the last one to finish succeeds, the
                // view gets onOperationsCompleted instead.
                showError(message);
                if (pendingCount.decrementAndGet() <= 0) {
                    hideProgress();
                    if (view != null) {
                        view.onOperationFailed();
                    }
                }
            }
        };
    }

    @Override
    public void createChecklist(final String name, List<String> assignees,
                                final List<ChecklistItem> items) {
        if (interactor != null) {
            showProgress();
            // With no items the operation finishes at once. Otherwise the returned entity receives
            // one counted task request per item, and progress stays up until those requests end.
            // Errors are only logged.
            interactor.createBinderWithMembers(name, assignees, new ResultCallback<NamedEntity>() {
                @Override
                public void onCompleted(NamedEntity response) {
                    if (items == null || items.isEmpty()) {
                        hideProgress();
                        if (view != null) {
                            view.onOperationsCompleted();
                        }
                    } else {
                        createChecklistTasks(response, items);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createCheckList errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
        // Runs straight after issuing the request, without waiting for its callback and even when
        // interactor is null; its own request goes out only when interactor is set.
        createChecklistIfValid(name, items);
    }

    @Override
    public void initialize(BinderFlow binder) {
        // Registration happens before the null check, so even a null binder leaves the presenter
        // registered until cleanup.
        EventBus.getDefault().register(this);
        if (binder == null) {
            return;
        }
        interactor = createInteractor();
        // Passing this presenter as both listeners routes the onBinders and onMembers callbacks
        // below to it.
        interactor.loadBinderDetails(binder, null, null, this, this);
    }

    /**
     * Package-private factory, so a subclass in this package can supply a different
     * BinderInteractor4.
     */
    BinderInteractor4 createInteractor() {
        return new ChecklistInteractorImpl();
    }

    @Override
    public void attachView(ChecklistView view) {
        super.attachView(view);
        this.view = view;
        // Fills members from fetchPendingRequests; on error members keeps its previous value.
        loadChecklists();
        if (interactor != null) {
            interactor.fetchPendingRequests(new ResultCallback<List<Checklist>>() {
                @Override
                public void onCompleted(List<Checklist> response) {
                    members = response;
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void setItemChecked(ChecklistItem item, boolean checkStatus) {
        if (interactor != null) {
            showProgress();
            // Sends only the check state, with null text and assignees. The request is not
            // counted.
            interactor.inviteUser(item.getTask(), null, null, checkStatus, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    Log.e(TAG, "completedChecklistTask onError: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // The interactor is cleaned up and nulled first, so later presenter calls become no-ops;
        // the EventBus unregistration comes last.
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        this.currentChecklist = null;
        this.members = null;

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void deleteItem(NamedEntity checklist, ChecklistItem item) {
        if (interactor != null) {
            showProgress();
            // Uses the counted callback; updateChecklist increments pendingCount before each call.
            interactor.setMemberRole(checklist, item.getTask(), createRequestCallback());
        }
    }

    @Override
    public void updateItemText(ChecklistItem item) {
        if (interactor != null) {
            showProgress();
            // Sends the item's text, assignees and check state through the counted callback; the
            // caller is expected to increment pendingCount first.
            interactor.inviteUser(item.getTask(), item.getText(), item.getAssignees(), item.isChecked(),
                    createRequestCallback());
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload event) {
        // Only events of type 196 are handled; their target is cast to Checklist and passed to the
        // view.
        switch (event.getType()) {
            case 196:
                final Checklist checklist = (Checklist) event.getTarget();
                if (view != null && checklist != null) {
                    view.onMemberChanged(checklist);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void updateChecklist(final NamedEntity checklist, final String name,
                                final List<String> users, final List<ChecklistItem> added,
                                final List<ChecklistItem> changed,
                                final List<ChecklistItem> removed) {
        // Returns without any view callback when the checklist is missing or the new name is
        // empty.
        if (checklist == null || TextUtils.isEmpty(name)) {
            return;
        }

        // general changes first
        if (!TextUtils.equals(checklist.getName(), name)) {
            // update general info
            pendingCount.incrementAndGet();
            // Users are sent only when the name changed; with an unchanged name this request is
            // not made.
            updateChecklistItems(checklist, name, users);
        }

        // create created items
        if (added != null && !added.isEmpty()) {
            for (ChecklistItem checklistItem : added) {
                // Each added item is counted before its request is issued.
                pendingCount.incrementAndGet();
                createChecklistTask(checklist, checklistItem);
            }
        }

        // update changed text items
        if (changed != null && !changed.isEmpty()) {
            for (ChecklistItem checklistItem : changed) {
                pendingCount.incrementAndGet();
                updateItemText(checklistItem);
            }
        }

        // delete removed items
        if (removed != null && !removed.isEmpty()) {
            for (ChecklistItem checklistItem : removed) {
                pendingCount.incrementAndGet();
                deleteItem(checklist, checklistItem);
            }
        }

        // The count is still 0 only when no request was issued and none was pending before; for
        // example, the same name with all three lists empty completes at once. Otherwise the
        // shared callback reports completion.
        if (pendingCount.get() == 0 && view != null) {
            view.onOperationsCompleted();
        }
    }

}
