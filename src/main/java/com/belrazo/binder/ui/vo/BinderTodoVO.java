package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.TodoItem2;

public class BinderTodoVO extends EntityVO {
    public static final String NAME = "BinderTodoVO";

    public void copyFrom(TodoItem2 binderTodo) {
        this.setObjectId(binderTodo.getObjectId());
        this.setItemId(binderTodo.getId());
    }

    public TodoItem2 toBinderTodo() {
        TodoItem2 binderTodo = new TodoItem2();
        binderTodo.setObjectId(this.getObjectId());
        binderTodo.setId(this.getItemId());
        return binderTodo;
    }
}
