package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

public interface TodoListInteractor {

    void loadBinders(ResultCallback<List<TodoItem>> callback);

    void loadArchivedBinders(ResultCallback<List<TodoItem>> callback);

    void reorderBinders(TodoItem itemToMove, TodoItem previousItem, ResultCallback<Void> callback);

    void observeBinder(Board binder, BinderListener listener);

    void createBinder(String name, String greeting, List<String> memberIds, ResultCallback<TodoItem2> callback);

    void cleanup();

    /**
     * Changes arrive as lists, so one call can carry several binders.
     */
    interface BinderListener {
        void onBindersAdded(List<TodoItem> binders);

        void onBindersChanged(List<TodoItem> binders);

        void onBindersRemoved(List<TodoItem> binders);
    }

}
