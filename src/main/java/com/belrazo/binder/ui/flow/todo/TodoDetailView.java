package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.flow.FlowView;

public interface TodoDetailView extends FlowView {
    void setTodo(TodoItem2 mBaseObject);

    void onTodoCopied();

    void onTodoChanged();

    void onAttachmentsChanged();

    void onTodoMoved();

    void showMoveMode(boolean isMove);

    void showDueDate(long todoDueTime);

}
