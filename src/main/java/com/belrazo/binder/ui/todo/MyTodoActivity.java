package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;

/**
 * Activity hosting the todo list fragment.
 *
 */
public class MyTodoActivity extends MXStackActivity {

    private TodoListFragment todoFragment;

    /**
     * The list's hooks (the list looks them up when its view is made): a tapped to-do opens its
     * detail here, since under the SDK provider the list opens nothing itself.
     */
    private MyTodosControllerImpl controller;

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        if (null != todoFragment) {
            // If the fragment reports it consumed the press, the default back handling (finishing
            // or popping the stack) is skipped.
            consumed = todoFragment.clearOpenTarget();
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void setupPrimaryFragment(Bundle savedInstanceState) {
        controller = new MyTodosControllerImpl();
        controller.setOpenTodoActionListener(new ActionListener<Todo>() {
            @Override
            public void onAction(View view, Todo todo) {
                TodoItem item = ((TodoImpl) todo).getAbsTodo();
                if (item instanceof TodoItem2) {
                    todoFragment.openTodoEditor((TodoItem2) item);
                } else {
                    todoFragment.openFlowDetail((BinderFlow) item);
                }
            }
        });
        // After recreation the fragment manager has already restored the pushed fragment, so it is
        // looked up by the same tag instead of pushing a second copy.
        if (savedInstanceState == null) {
            todoFragment = new TodoListFragment();
            super.push(todoFragment, "tag_task_list");
        } else {
            todoFragment = (TodoListFragment) DialogUtils.findFragmentByTag(getSupportFragmentManager(), "tag_task_list");
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before setupPrimaryFragment, and clearing the
        // field keeps cleanup to a single call.
        if (controller != null) {
            controller.cleanup();
            controller = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean isFullscreenRequested() {
        return true;
    }

}
