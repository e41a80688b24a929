package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * What the to-do list asks of its presenter (TodoListPresenter): complete, flag and open a to-do.
 */
public interface TodoListContract extends Presenter<TodoListView, UserBinder> {
    void completeTodo(TodoItem item, boolean isCompleted);

    void flagTodo(TodoItem item, boolean isFlag);

    void openTodo(TodoItem item);

    void onTodoUpdated(TodoItem oldTodo, TodoItem newTodo);
}
