package com.belrazo.binder.ui.todo.list;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.DateLabels;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The to-do list, the view of TodoListPresenter: the user's open to-dos across binders (My
 * To-Dos), or every to-do of one binder when the arguments carry its "UserBinderVO" (the binder's
 * To-Dos tab). A row's box completes its to-do, a long press flags it and a tap opens it through
 * the item-change listener. A click on the sort control orders the rows by due date.
 */
public class TodoListView extends BasePresenterFragment<TodoListContract> implements BaseView, View.OnClickListener {
    /**
     * While this is null, showTodoDetails does nothing.
     */
    private TodoDetailFragment.TodoDetailListener itemChangeListener;
    /**
     * The rows shown, in the current sort order; positions reported by the list view index into
     * this list.
     */
    private final List<TodoItem> todos = new ArrayList<>();
    /**
     * The last showTodos result after the binder filter, in the order received. It is kept so that
     * turning the sort off can restore that order.
     */
    private final List<TodoItem> loadedTodos = new ArrayList<>();
    private TodoAdapter adapter;
    /**
     * Null for the list across binders, which switches off the filter in showTodos.
     */
    private String binderId;
    private boolean sortByDueDate;

    public void setItemChangeListener(TodoDetailFragment.TodoDetailListener listener) {
        this.itemChangeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder binder = null;
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            // The binder's board id is the value each to-do's binder id is compared with.
            binder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
            binderId = binder.getBoardId();
        }
        presenter = new TodoListPresenter();
        presenter.initialize(binder);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new TodoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.openTodo(todos.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TodoItem todo = todos.get(position);
                presenter.flagTodo(todo, !todo.isMarked());
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        setContentView(listView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
    }

    /**
     * Shows the loaded to-dos, those of this list's binder only when it has one.
     */
    public void showTodos(List<TodoItem> items) {
        // Replaces the previous load rather than adding to it; a null list empties the rows.
        loadedTodos.clear();
        if (items != null) {
            for (TodoItem item : items) {
                // TextUtils.equals also matches two nulls. With a binder id set, a to-do whose
                // binder id is null is left out.
                if (binderId == null || TextUtils.equals(binderId, item.getBinderId())) {
                    loadedTodos.add(item);
                }
            }
        }
        sortTodos();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showTodoDetails(TodoItem item) {
        if (itemChangeListener != null) {
            itemChangeListener.onTodoSelected(item, true);
        }
    }

    /**
     * The sort control: switches between the loaded order and the due-date order.
     */
    @Override
    public void onClick(View v) {
        // Each click flips the order. Sorting always starts again from loadedTodos, so switching
        // back restores the loaded order.
        sortByDueDate = !sortByDueDate;
        sortTodos();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void sortTodos() {
        todos.clear();
        todos.addAll(loadedTodos);
        if (sortByDueDate) {
            Collections.sort(todos, new Comparator<TodoItem>() {
                @Override
                public int compare(TodoItem a, TodoItem b) {
                    // A due time of 0 or less sorts as Long.MAX_VALUE, which puts to-dos without a
                    // due date last. For example, due times 500, 0 and 200 sort as 200, 500, 0.
                    // Collections.sort is stable, so equal keys keep their loaded order.
                    long da = a.getDueTime() > 0 ? a.getDueTime() : Long.MAX_VALUE;
                    long db = b.getDueTime() > 0 ? b.getDueTime() : Long.MAX_VALUE;
                    // Compares the values instead of subtracting them, because subtracting from
                    // Long.MAX_VALUE would overflow.
                    return da < db ? -1 : (da == db ? 0 : 1);
                }
            });
        }
    }

    private class TodoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return todos.size();
        }

        @Override
        public TodoItem getItem(int position) {
            return todos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so an id changes when the rows are re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A recycled row is always a LinearLayout built below, with checkbox, name and
            // due-date views at child indexes 0, 1 and 2.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox box = new CheckBox(context);
                // The checkbox is unfocusable so that the row itself still receives item clicks
                // and long presses.
                box.setFocusable(false);
                row.addView(box);
                TextView name = new TextView(context);
                // The name takes the remaining width (weight 1), which pushes the due date to the
                // end of the row.
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(new TextView(context));
            }
            final TodoItem todo = todos.get(position);
            CheckBox box = (CheckBox) row.getChildAt(0);
            // Removes any checked-change listener from a recycled row before setChecked.
            // Completion is driven by the click listener, which setChecked does not trigger.
            box.setOnCheckedChangeListener(null);
            box.setChecked(todo.isCompleted());
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled when the click arrives, so isChecked gives the
                    // new state.
                    presenter.completeTodo(todo, ((CheckBox) v).isChecked());
                }
            });
            ((TextView) row.getChildAt(1)).setText(todo.isMarked() ? "! " + todo.getName() : todo.getName());
            ((TextView) row.getChildAt(2)).setText(todo.getDueTime() > 0 ? DateLabels.formatDateOrToday(todo.getDueTime()) : "");
            return row;
        }
    }
}
