package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.sdk.chat.model.Todo;

/**
 * A Todo over a to-do entity.
 */
public class TodoImpl implements Todo {
    private final TodoItem todo;

    public TodoImpl(TodoItem todo) {
        this.todo = todo;
    }

    /**
     * Hands SDK code the wrapped entity itself, the same reference the constructor received.
     */
    public TodoItem getAbsTodo() {
        return todo;
    }

    @Override
    public String getName() {
        return todo.getName();
    }
}
