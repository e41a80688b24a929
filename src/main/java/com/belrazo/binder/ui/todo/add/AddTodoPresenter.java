/*
 * Contract the add-to-do screen calls: create a to-do with every collected field and mentioned
 * member ids, and report whether submitting is allowed.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface AddTodoPresenter extends Presenter<AddTodoView, UserBinder> {

    void addTodo(String title, String description, boolean priority, long dueDate, User2 assignee,
                 long remindTime, List<String> ids);

    boolean canSubmit();
}
