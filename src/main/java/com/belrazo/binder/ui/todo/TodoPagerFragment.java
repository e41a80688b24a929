package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.todo.add.TodoCreationFragment;
import com.belrazo.binder.ui.todo.list.TodoListView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.common.framework.R;

public class TodoPagerFragment extends BaseFragment {


    private TodoCreationFragment todoCreationFragment;
    private TodoListView todoListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adding children only when there is no saved state avoids stacking duplicates on top of
        // the fragments the manager restores.
        if (savedInstanceState == null) {
            todoListFragment = new TodoListView();
            DialogUtils.addFragment(getChildFragmentManager(), todoListFragment, getArguments(), R.id.todo_list_container);

            todoCreationFragment = new TodoCreationFragment();
            DialogUtils.addFragment(getChildFragmentManager(), todoCreationFragment, getArguments(), R.id.todo_creation_container);
        } else {
            todoListFragment = (TodoListView) DialogUtils.findFragment(getChildFragmentManager(), R.id.todo_list_container);
            todoCreationFragment = (TodoCreationFragment) DialogUtils.findFragment(getChildFragmentManager(), R.id.todo_creation_container);
        }
        // The wiring runs in both branches, because a restored creation fragment needs its
        // listener set again; it is skipped when none is found.
        if (null != todoCreationFragment) {
            todoCreationFragment.setSortClickListener(todoListFragment);
        }
    }


    /**
     * @return the todoListFragment
     */
    public TodoListView getTodoListFragment() {
        // Null until onViewCreated has run.
        return todoListFragment;
    }
}
