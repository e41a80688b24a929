/*
 * Holds the displayed checklist rows, narrows them by name prefix through an
 * android.widget.Filter, and reports taps through OnChecklistClickListener. Although the class is
 * generic, it casts every element to Checklist when binding, matching and clicking, so T must be
 * Checklist at runtime. A caller sets the list with setItems and the text with setFilterText, then
 * calls applyFilter. The Filter builds a new list off the main thread in performFiltering and
 * swaps it in on the main thread in publishResults; the lock guards the list fields while the
 * worker copies them.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows checklists and narrows them by name prefix. items is what is displayed; filteredItems
 * keeps the full list once a filter pass has copied it, and every later pass starts from that
 * copy until setItems gives a new list.
 */
public class ExistChecklistAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private List<T> items = new ArrayList<>();
    private List<T> filteredItems;

    /**
     * Read by matchesFilter for every element, so this is the text actually matched, whatever
     * prefix the Filter was given.
     */
    protected CharSequence filterText;
    protected Filter filter;
    protected final Object lock = new Object();

    private OnChecklistClickListener listener;

    public ExistChecklistAdapter(OnChecklistClickListener listener) {
        this.listener = listener;
    }

    /**
     * Created on first use and reused, so later calls share one Filter.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void applyFilter() {
        // Filter.filter queues the work and returns at once; items changes only later, when
        // publishResults runs.
        Filter f = getFilter();
        if (f != null) {
            // Reapply current filter to new data
            f.filter(filterText);
        }
    }

    private class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Preserve back up copy if possible
            if (filteredItems == null) {
                synchronized (lock) {
                    // The copy is taken only on the first pass after setItems, so later passes
                    // filter the full list rather than the previous result.
                    filteredItems = new ArrayList<>(items);
                }
            }

            // A null or empty prefix returns a copy of the whole backup.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<>(filteredItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> list;
                synchronized (lock) {
                    // Working on a copy lets the loop run outside the lock.
                    list = new ArrayList<>(filteredItems);
                }
                final int count = list.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = list.get(i);
                    final String valueText = value.toString();
                    // With filterText gr, Groceries is kept but Big groceries is not.
                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<T>) results.values;
            // The backup is left alone, so clearing the text after gr brings back every row, for
            // example 5 again after 2.
            notifyDataSetChanged();
        }
    }

    protected boolean matchesFilter(T item) {
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        // An element whose toString is empty never matches a non-empty filter.
        if (TextUtils.isEmpty(item.toString())) {
            return false;
        }
        // Both sides are lowercased with the English locale, so the match ignores case and does
        // not depend on the device language.
        return ((Checklist) item).getName().toString().toLowerCase(Locale.ENGLISH)
                .startsWith(filterText.toString().toLowerCase(Locale.ENGLISH));

    }

    class CheckListViewHolder extends BaseViewHolder {
        private TextView nameView;
        private TextView subTaskCountView;

        public CheckListViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_checklist_name);
            subTaskCountView = (TextView) itemView.findViewById(R.id.tv_sub_task_count);
        }

        @Override
        public void bind(int position) {
            // Null elements bind nothing.
            Checklist cl = (Checklist) items.get(position);

            if (cl == null) {
                return;
            }

            if (nameView != null) {
                nameView.setText(cl.getName());
            }

            if (subTaskCountView != null) {
                // The plural form and the number shown both come from the checklist's task count.
                subTaskCountView.setText(BinderAppManager.getQuantityString2(R.plurals.x_subtasks, cl.getTasks().size(), cl.getTasks().size()));
            }
        }

        @Override
        public void onItemClick(View v, int position) {
            if (listener != null) {
                // Hands over the Checklist at this position of the current list, which may be
                // filtered.
                listener.onChecklistClick((Checklist) items.get(position));
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_exist_check_list, parent, false);
        return new CheckListViewHolder(v);
    }

    public void setItems(List<T> items) {
        synchronized (lock) {
            // Clearing the backup makes the next filter pass copy this new list. No notify is sent
            // and the current filter text is not reapplied; the caller does both as needed.
            this.items = items;
            filteredItems = null;
        }
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Listener of the checklist click
     */
    public interface OnChecklistClickListener {
        void onChecklistClick(Checklist member);
    }
}
