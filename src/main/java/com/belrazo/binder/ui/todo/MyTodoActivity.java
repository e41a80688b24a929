package com.belrazo.binder.ui.todo;

import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * Activity hosting the todo list fragment.
 *
 */
public class MyTodoActivity extends MXStackActivity {

    /**
     * Null until setupPrimaryFragment runs, so onBackPressed checks it before use.
     */
    private TodoListFragment todoFragment;

    @Override
    public void onBackPressed() {
        // The fragment gets first say on back; the default stack handling is skipped only if it
        // reports the press consumed.
        boolean consumed = false;
        if (null != todoFragment) {
            consumed = todoFragment.clearOpenTarget();
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void setupPrimaryFragment(Bundle savedInstanceState) {
        // On recreation the framework restores the fragment under this tag, so it is looked up
        // rather than pushed again.
        if (savedInstanceState == null) {
            todoFragment = new TodoListFragment();
            super.push(todoFragment, "tag_task_list");
        } else {
            todoFragment = (TodoListFragment) DialogUtils.findFragmentByTag(getSupportFragmentManager(), "tag_task_list");
        }
    }

    @Override
    protected boolean isFullscreenRequested() {
        return true;
    }

}
