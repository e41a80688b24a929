package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;

public interface AssigneeListPresenter extends Presenter<AssigneeListView, Board> {
    /**
     * Update the assigned to user of binder todo.
     *
     * @param binderTodoObject
     *            - The binder todo object.
     * @param userObject
     *            - The user to assign, or null to assign no one.
     */
    void assignTo(TodoItem2 binderTodoObject, User2 userObject);
}
