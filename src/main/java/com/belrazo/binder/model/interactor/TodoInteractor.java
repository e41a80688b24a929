package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.TodoItem;

import java.util.List;

/**
 * The open to-dos assigned to the current user across binders: init() once, then loadOpenItems.
 */
public interface TodoInteractor {
    void init();

    void loadOpenItems(ResultCallback<List<TodoItem>> callback);
}
