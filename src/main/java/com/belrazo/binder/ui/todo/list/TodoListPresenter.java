/*
 * Loads and shows the open to-dos for a list screen, and carries out completing, flagging and
 * opening them. initBinder chooses the source: an OpenItemInteractor by default, or, for a
 * non-null binder, a BinderTodos observing that binder's board, whose added, changed and removed
 * callbacks each reload the whole list. initBinder also registers on the default EventBus, which
 * cleanup undoes. attachView then initialises the source and loads, so initBinder has to come
 * first. Each load filters the returned list in place before handing it to the view.
 */
package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.OpenItemInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoListPresenter extends BasePresenter<TodoListView, UserBinder> implements TodoListContract {
    private static final String TAG = "TodoListPresenter";
    /**
     * Source of open to-dos. It is package-visible and is nulled by cleanup, which processEvent
     * checks for.
     */
    TodoInteractor todoInteractor;

    /**
     * One binder's to-dos (its To-Dos tab), kept current by the binder's to-do subscription.
     */
    private static class BinderTodos extends TodoListInteractorImpl implements TodoInteractor {
        @Override
        public void init() {
        }

        @Override
        public void loadOpenItems(ResultCallback<List<TodoItem>> callback) {
            // Open items are served by loadBinders of the inherited list interactor.
            loadBinders(callback);
        }
    }

    private void loadAllTodos() {
        // A null id and binder id turn off the exclusion, so only the type filter applies.
        loadTodos(null, null);
    }

    private void loadTodos(final String id, final String binderId) {
        // The progress shown here is hidden on both completion and error.
        showProgress();
        todoInteractor.loadOpenItems(new ResultCallback<List<TodoItem>>() {
            @Override
            public void onCompleted(List<TodoItem> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // The response is filtered in place through the iterator, so removals do not break
                // the loop. Example with id "a" and binderId "b": an old_todo item a/b is dropped
                // as the excluded one, an old_todo item c/b is kept, and any item whose type is
                // not old_todo is dropped.
                Iterator<TodoItem> iterator = response.iterator();
                while (iterator.hasNext()) {
                    TodoItem todo = iterator.next();
                    if (!TextUtils.isEmpty(id) &&
                            !TextUtils.isEmpty(binderId) &&
                            TextUtils.equals(todo.getId(), id) &&
                            TextUtils.equals(todo.getBinderId(), binderId)) {
                        iterator.remove();
                    } else if (!todo.getTodoType().equals("old_todo")) {
                        iterator.remove();
                    }
                }

                // Progress is hidden even when no view is attached; the list is shown only if one
                // is.
                hideProgress();
                if (view != null) {
                    view.showTodos(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                hideProgress();
                showError(errorMessage);
            }
        });
    }

    @Override
    public void completeTodo(final TodoItem binderTodo, final boolean isCompleted) {
        Log.i(TAG, "completeTodo called with: binderTodo = {}, isCompleted = {}", binderTodo, isCompleted);
        if (view != null) {
            view.showProgress();
        }

        if (binderTodo instanceof TodoItem2) {
            EntityInteractor todoInteractor = createCompletionInteractor();
            todoInteractor.registerListener((TodoItem2) binderTodo, null);
            todoInteractor.setNotifications(isCompleted, createCallback(Void.class, TAG));
        } else if (binderTodo instanceof BinderFlow) {
            BinderInteractor4 binderInteractor = new ChecklistInteractorImpl();
            binderInteractor.loadBinderDetails((BinderFlow) binderTodo, null, null, null, null);
            binderInteractor.setVisibility(isCompleted, createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        EventBus.getDefault().unregister(this);
        if (todoInteractor instanceof TodoListInteractor) {
            ((TodoListInteractor) todoInteractor).cleanup();
        }
        todoInteractor = null;
    }

    @Subscribe
    public void processEvent(ActionPayload action) {
        if (todoInteractor == null) {
            return;
        }
        // Action 171 reloads the list and leaves out the item named by the "ItemId" and "BinderId"
        // extras. An interactor that is a TodoListInteractor skips the reload.
        if (action != null && action.getType() == 171) {
            if (todoInteractor instanceof TodoListInteractor) {
                return;
            }
            Bundle bundle = action.getExtras();
            loadTodos(bundle.getString("ItemId"),
                    bundle.getString("BinderId"));
        }
    }

    @Override
    public void initBinder(UserBinder binder) {
        // A binder's list shows that binder's to-dos and reloads when they change.
        this.todoInteractor = createTodoInteractor();
        // With a null binder, the OpenItemInteractor from createTodoInteractor is kept.
        if (binder != null) {
            BinderTodos todos = new BinderTodos();
            todos.observeBinder(new Board(binder.getBoardId()), new TodoListInteractor.BinderListener() {
                @Override
                public void onBindersAdded(List<TodoItem> binders) {
                    loadAllTodos();
                }

                @Override
                public void onBindersChanged(List<TodoItem> binders) {
                    loadAllTodos();
                }

                @Override
                public void onBindersRemoved(List<TodoItem> binders) {
                    loadAllTodos();
                }
            });
            this.todoInteractor = todos;
        }
        EventBus.getDefault().register(this);
    }

    public void initialize(UserBinder binder) {
        initBinder(binder);
    }

    /*package*/ TodoInteractor createTodoInteractor() {
        // These factories are package-private, so a subclass in this package can replace either
        // interactor.
        return new OpenItemInteractor();
    }

    EntityInteractor createCompletionInteractor() {
        return new TodoInteractorImpl();
    }

    @Override
    public void flagTodo(final TodoItem binderTodo, boolean isFlag) {
        Log.i(TAG, "flagTodo called with: binderTodo = {}, isFlag = {}", binderTodo, isFlag);
        if (view != null) {
            view.showProgress();
        }

        if (binderTodo instanceof TodoItem2) {
            EntityInteractor todoInteractor = createCompletionInteractor();
            todoInteractor.registerListener((TodoItem2) binderTodo, null);
            todoInteractor.setAllNotifications(isFlag, createCallback(Void.class, TAG));
        } else if (binderTodo instanceof BinderFlow) {
            BinderInteractor4 binderInteractor = new ChecklistInteractorImpl();
            binderInteractor.loadBinderDetails((BinderFlow) binderTodo, null, null, null, null);
            binderInteractor.setLocked(isFlag, createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    @Override
    public void attachView(TodoListView todoListView) {
        super.attachView(todoListView);
        // init runs on every attach, before the first load.
        todoInteractor.init();
        loadAllTodos();
    }

    @Override
    public void openTodo(TodoItem item) {
        // Announces the opening on the EventBus as action 108, carrying the item and an
        // arg_start_from_tag of 1, then asks the view to show the details.
        ActionPayload action = new ActionPayload(108);
        action.setData(item);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 1);
        action.setExtras(extras);
        EventBus.getDefault().post(action);

        if (view != null) {
            view.showTodoDetails(item);
        }
    }

    @Override
    public void onTodoUpdated(TodoItem oldTodo, TodoItem newTodo) {

    }
}
