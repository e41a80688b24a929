package com.belrazo.binder.util;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

public final class TodoEntityFactory {
    public static TodoItem forType(String todoType) {
        if ("pure_flow_todo".equals(todoType)
                || "flow_todo".equals(todoType)) {
            return new BinderFlow();
        } else {
            return new TodoItem2();
        }
    }
}
