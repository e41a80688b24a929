package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;

/**
 * The binder screen as the chat and to-do tabs see it: they ask it to open a to-do, its comments,
 * the binder a copy went to, or the member invitation.
 */
public interface TodoConversationListener extends TodoDetailFragment.TodoDetailListener {
    void openTodo(TodoItem todo, boolean openChat);

    void openTodoComments(TodoItem2 todo);

    void openTargetBinderAfterCopied(UserBinder target);

    void addMembers(Board board);
}
