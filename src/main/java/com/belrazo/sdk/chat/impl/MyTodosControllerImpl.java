package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The host app's hooks for the My To-Dos list. Creating one registers it in ActionListenerManager
 * (no id, "MyTodosController"), where the list looks it up when its view is made; cleanup
 * removes it. Without an open-to-do hook the list opens the to-do itself, except in the SDK product
 * (provider "Belrazo SDK"), where a tapped to-do opens nothing: MyTodoActivity, which opens the
 * list, sets the hook.
 */
public class MyTodosControllerImpl {
    private ActionListener<Todo> openTodoActionListener;

    public MyTodosControllerImpl() {
        ActionListenerManager.getInstance().put(null, "MyTodosController", this);
    }

    public void cleanup() {
        ActionListenerManager.getInstance().remove(null, "MyTodosController");
    }

    public void setOpenTodoActionListener(ActionListener<Todo> listener) {
        openTodoActionListener = listener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }
}
