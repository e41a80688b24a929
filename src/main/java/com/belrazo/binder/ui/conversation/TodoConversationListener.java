package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;

public interface TodoConversationListener extends TodoDetailFragment.TodoDetailListener {
    void onTodoSelected(TodoItem2 todo);

    void onUserBinderSelected(UserBinder bean);

    void onBoardSelected(Board bean);
}
