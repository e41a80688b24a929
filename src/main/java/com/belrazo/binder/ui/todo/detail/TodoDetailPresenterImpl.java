/*
 * Presenter for a task detail screen; it loads the task, its attachments and its latest activity,
 * and turns screen actions into interactor calls. setTodo stores the task, starts loading its
 * binder through a BoardInteractor3 and registers on the default EventBus. When BinderLoadCallback
 * hears back, the real task is resolved if needed, and loadData creates the task interactor, shows
 * the task and fetches attachments and activities. Interactor listener callbacks refresh the
 * matching section, EventBus payloads filtered by startFromTag replace the task, close it or add
 * files, and cleanup releases both interactors and unregisters from the bus.
 */
package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoDetailPresenterImpl extends BasePresenter<TodoDetailView, TodoItem2> implements
        TodoDetailPresenter, EntityInteractor.BinderListener {
    private static final String TAG = "TodoDetailPresenterImpl";
    /**
     * Created by initInteractor during loadData, so the actions that call it need loadData to have
     * run first.
     */
    private EntityInteractor todoInteractor;
    /**
     * Replaced on each loadTodoDetails call; cleaned up in cleanup or when a type 109 payload
     * arrives.
     */
    private BoardInteractor3 binderInteractor;
    private TodoItem2 todo;
    private boolean canWrite;
    private String todoId;
    private String binderId;
    /**
     * Defaults to 2; processEvent handles only payloads whose arg_start_from_tag equals it or that
     * have no such key.
     */
    private int startFromTag = 2;

    private void initInteractor() {

        // Each loadData call replaces the interactor, so the previous one is cleaned up before a
        // new one is registered for the current task.
        if (todoInteractor != null) {
            todoInteractor.cleanup();
        }

        todoInteractor = createTodoInteractor();
        // Registering this presenter as the listener routes the task's change callbacks into the
        // methods below.
        todoInteractor.registerListener(todo, this);

    }

    private void loadTodoDetails() {

        // The ids are cached because onSyncFinished puts them into the removal payload.
        binderId = todo.getBinderId();
        todoId = todo.getId();
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
        binderInteractor = createBinderInteractor();
        // Of this callback, only onOnlineChanged acts, and it leads to loadData.
        binderInteractor.registerStateListener(new BinderLoadCallback());
        binderInteractor.fetchUserProfile(binderId, null);

    }

    private void loadActivities() {

        // A deleted task gets no activity load.
        if (todo.isDeleted()) {
            return;
        }

        if (view != null) {
            todoInteractor.retrieveBinders(new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    Log.d(TAG, "subscribeActivities - onCompleted called with: response = {}", response);
                    if (response != null && !response.isEmpty()) {
                        if (view != null) {
                            // The last feed is shown as the latest, with the total count: for 5
                            // feeds, the fifth feed and 5.
                            view.showLatestActivity(response.get(response.size() - 1), response.size());
                        }
                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeActivities - onError called with: errorCode = {}, message = {}", errorCode, message);
                    showError(message);
                }
            });
        }

    }

    private void loadAttachments() {

        if (view != null) {
            todoInteractor.retrieveMembers(new ResultCallback<List<ReferencingFile>>() {

                @Override
                public void onCompleted(List<ReferencingFile> response) {
                    Log.d(TAG, "onCompleted called with: response = {}", response);
                    // view is checked again because it may have been detached while the request
                    // was pending.
                    if (view != null) {
                        view.showAttachments(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                    showError(message);
                }
            });
        }

    }

    private void refreshTodo() {
        if (view != null) {
            view.showTodo(todo);
        }
    }

    private void loadData() {
        // Order matters: the interactor must exist before attachments and activities are requested
        // through it.
        initInteractor();
        refreshTodo();
        loadAttachments();
        loadActivities();
    }

    @Override
    public void onBindersLoaded2(List<Feed> feeds) {
        Log.d(TAG, "onActivitiesUpdated called with: feeds = {}", feeds);
        loadActivities();
    }

    @Override
    public void onMembersUpdated2(List<ReferencingFile> attachments) {
        Log.d(TAG, "onFlowAttachmentsCreated called with: attachments = {}", attachments);
        loadAttachments();
    }

    @Override
    public void flagTodo(boolean flag) {
        Log.d(TAG, "flagTodo called with: isFlag = {}", flag);
        showProgress();
        // Flag, completion, due date, reminder, attachment deletion and reminder removal all call
        // showProgress and then pass the callback built by createCallback.
        todoInteractor.setAllNotifications(flag, this.<Void>createCallback(Void.class, TAG));
    }

    @Override
    public void setStartFromTag(int startFromTag) {
        this.startFromTag = startFromTag;
    }

    @Override
    public void setDueDate(long due) {
        Log.d(TAG, "setDueDate called with: time = {}", due);
        if (due == todo.getDueTime()) {
            Log.i(TAG, "No update found and return now.");
            return;
        }
        showProgress();
        // The new due time goes to the task interactor's deleteItem.
        todoInteractor.deleteItem(due, this.<Void>createCallback(Void.class, TAG));
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onTodoUpdated");
        refreshTodo();
    }

    @Override
    public void deleteTodo() {
        Log.d(TAG, "onDeleteClick");
        if (view != null) {
            view.showDeleteDialog();
        }
    }

    @Override
    public void setTodo(TodoItem2 todo) {
        this.todo = todo;
        if (todo != null) {
            loadTodoDetails();
        }

        // Pairs with the unregister call in cleanup.
        EventBus.getDefault().register(this);
    }

    public void initialize(TodoItem2 todo) {
        setTodo(todo);
    }

    @Override
    public void setRemindMe(long time) {
        Log.d(TAG, "setRemindMe called with: time = {}", time);
        // An unchanged reminder time returns early; the new time otherwise goes to leaveBinder.
        if (time == todo.getReminderTime()) {
            Log.i(TAG, "No update found and return now.");
            return;
        }
        showProgress();
        todoInteractor.leaveBinder(time, this.<Void>createCallback(Void.class, TAG));
    }

    /**
     * These package-private factories are the only places the interactors are constructed, so a
     * subclass in the same package can supply different ones.
     */
    BoardInteractor3 createBinderInteractor() {
        return new FileInteractor2();
    }

    @Override
    public void updateName(String name) {
        Log.d(TAG, "updateName called with: name = {}", name);
        showProgress();
        // Uses its own callback so that progress is hidden on both success and failure.
        todoInteractor.removeByKey(name, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                showError(message);
            }
        });
    }

    TodoListInteractor createTodoListInteractor() {
        return new TodoListInteractorImpl();
    }

    EntityInteractor createTodoInteractor() {
        return new TodoInteractorImpl();
    }

    @Override
    public void onAttachmentsUpdated(List<ReferencingFile> attachments) {
        Log.d(TAG, "onFlowAttachmentsUpdated called with: attachments = {}", attachments);
        loadAttachments();
    }

    @Override
    public void attachView(TodoDetailView view) {
        super.attachView(view);

        // Loading starts on attach only when a task is already set; otherwise it waits for the
        // binder callback.
        if (todo != null) {
            loadData();
        }
    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onTodoDeleted");
        if (view != null) {
            view.onTodoRemoved();
        }
        // Announces the removal with payload type 171, adding the item and binder ids when a task
        // is set.
        ActionPayload payload = new ActionPayload(171);
        if (todo != null) {
            Bundle b = new Bundle();
            b.putString("ItemId", todoId);
            b.putString("BinderId", binderId);
            payload.setExtras(b);
        }
        EventBus.getDefault().post(payload);
    }

    @Override
    public void completeTodo(boolean isCompleted) {
        Log.d(TAG, "completeTodo called with: isCompleted = {}", isCompleted);
        showProgress();
        todoInteractor.setNotifications(isCompleted, this.<Void>createCallback(Void.class, TAG));
    }

    @Override
    public void setCanWrite(boolean canWrite) {
        // Kept for the type 110 event, and the view is asked to refresh what can be edited.
        this.canWrite = canWrite;
        if (view != null) {
            view.refreshEditable();
        }
    }

    @Override
    public void deleteAttachment(ReferencingFile entity) {
        showProgress();
        // Attachment deletion goes through updateMember.
        todoInteractor.updateMember(entity, this.<Void>createCallback(Void.class, TAG));
    }

    @Override
    public void removeTodoReminder() {
        showProgress();
        // Clearing the reminder goes through syncAll.
        todoInteractor.syncAll(this.<Void>createCallback(Void.class, TAG));
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        // Removes the bus subscription made in setTodo.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBindersAdded(List<Feed> feeds) {
        Log.d(TAG, "onActivitiesCreated called with: feeds = {}", feeds);
        loadActivities();
    }

    @Override
    public void onSyncFailed() {
        Log.d(TAG, "onTodoReminderUpdated");
        refreshTodo();
    }

    @Override
    public void onBindersChanged(List<Feed> feeds) {
        Log.d(TAG, "onActivitiesDeleted called with: feeds = {}", feeds);
        loadActivities();
    }

    @Override
    public void onMembersRemoved2(List<ReferencingFile> attachments) {
        Log.d(TAG, "onFlowAttachmentsDeleted called with: attachments = {}", attachments);
        loadAttachments();
    }

    @Subscribe
    public void processEvent(ActionPayload payload) {
        Bundle extras = payload.getExtras();
        // A payload meant for another start-from tag is ignored; with startFromTag 2, a payload
        // tagged 3 returns here.
        if (extras != null && extras.containsKey("arg_start_from_tag")) {
            if (extras.getInt("arg_start_from_tag") != startFromTag) {
                return;
            }
        }
        switch (payload.getType()) {
            case 108:
                // Type 108 replaces the task and reloads its binder; the current task interactor
                // stays until loadData runs again.
                todo = (TodoItem2) payload.getData();
                loadTodoDetails();
                break;
            case 109:
                // Type 109 stops binder loading and tells the view the task is closed.
                if (binderInteractor != null) {
                    binderInteractor.cleanup();
                }
                if (view != null) {
                    view.onTodoClosed();
                }
                break;
            case 110: {
                showProgress();
                UserBinder userBinder = (UserBinder) payload.getTarget();
                todoInteractor.updateSettings(userBinder, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "onCompleted called with: response = {}", response);
                        // After the settings update, canWrite picks the path: with it, syncAll
                        // runs and the view hears of both removal and uploads; without it, the
                        // view is told the attachment was saved, and each path hides progress at
                        // its end.
                        if (canWrite) {
                            todoInteractor.syncAll(new ResultCallback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "onCompleted called with: response = {}", response);
                                    hideProgress();
                                    if (view != null) {
                                        view.onTodoRemoved();
                                        view.onAttachmentsUploaded();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                                    hideProgress();
                                    showError(message);
                                }
                            });
                        } else {
                            hideProgress();
                            if (view != null) {
                                view.onAttachmentSaved();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                        showError(message);
                    }
                });
            }
            break;
            case 113: {
                List<FileItem> list = (List<FileItem>) payload.getTarget();
                if (list != null && !list.isEmpty()) {
                    // Type 113 collects the entity of each selected FileItem and adds them all in
                    // one call; success only logs.
                    List binders = new ArrayList<>(list.size());
                    for (FileItem item : list) {
                        binders.add(item.getEntity());
                    }
                    todoInteractor.addBinders(binders, new ResultCallback<Void>() {

                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "onCompleted called with: response = {}", response);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                            showError(message);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Reacts only to onOnlineChanged; every other binder state event is ignored.
     */
    private class BinderLoadCallback implements BoardInteractor3.StateListener {

        @Override
        public void onStarted() {

        }

        @Override
        public void onResumed() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onProgress(int progress, String message) {

        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onFinished2() {
        }

        @Override
        public void onError2(int errorCode, String message) {

        }

        @Override
        public void onWarning(int code, String message) {

        }

        @Override
        public void onOnlineChanged(boolean isOnline) {
            Log.d(TAG, "onBinderLoadSuccess called with: upToDate = {}, binderId = {}", isOnline, todo.getBinderId());

            if (!todo.getObjectId().equals(todo.getBinderId())) {
                Log.d(TAG, "Get the real binder todo now.");

                final TodoListInteractor interactor = createTodoListInteractor();
                Board binder = new Board();
                binder.setObjectId(todo.getBinderId());
                // The list interactor is pointed at the binder before its tasks are requested.
                interactor.observeBinder(binder, null);
                interactor.loadArchivedBinders(new ResultCallback<List<TodoItem>>() {
                    @Override
                    public void onCompleted(List<TodoItem> todoItems) {
                        Log.d(TAG, "onCompleted called with: response = {}", todoItems);
                        boolean found = false;
                        for (TodoItem item : todoItems) {
                            if (item instanceof TodoItem2) {
                                if (item.getSequence() == todo.getSequence()) {
                                    found = true;
                                    todo = (TodoItem2) item;
                                    break;
                                }
                            }
                        }
                        // Without a match nothing is loaded, and only an error is logged.
                        if (found) {
                            loadData();
                        } else {
                            Log.e(TAG, "Can't find the real BinderTodo");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            } else {
                // When the object id equals the binder id, the task is used as it is.
                loadData();
            }
        }

        @Override
        public void onItemsLoaded(List<Member> members) {

        }

        @Override
        public void onItemsAdded(List<Member> members) {

        }

        @Override
        public void onItemsRemoved(List<Member> members) {

        }

        @Override
        public void onMemberUpdated(Member member, long updateAt) {

        }

        @Override
        public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

        }
    }
}
