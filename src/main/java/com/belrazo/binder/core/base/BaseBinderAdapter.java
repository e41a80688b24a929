package com.belrazo.binder.core.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over items of type T. Subclasses make and bind the rows (newView, bindView) and
 * decide which items match the filter text (matchesItem, reading constraint). Filtering always
 * starts from the items held before the first filter run.
 */
public abstract class BaseBinderAdapter<T> extends BaseAdapter implements Filterable {
    protected final Context context;
    protected final Object lock = new Object();
    protected List<T> items = new ArrayList<>();
    protected List<T> originalItems;
    protected CharSequence constraint;
    protected Filter filter;
    private boolean notifyOnChange = true;
    private boolean loading;

    public BaseBinderAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    /**
     * True when the item stays in the list for the current constraint; all items by default.
     */
    protected boolean matchesItem(T item) {
        return true;
    }

    protected CharSequence convertToString(Object item) {
        return item == null ? "" : item.toString();
    }

    public void add(T item) {
        synchronized (lock) {
            target().add(item);
        }
        notifyIfWanted();
    }

    public void addAll(Collection<? extends T> newItems) {
        synchronized (lock) {
            target().addAll(newItems);
        }
        notifyIfWanted();
    }

    public void addItems(Collection<? extends T> newItems) {
        addAll(newItems);
    }

    public void clear() {
        synchronized (lock) {
            items = new ArrayList<>();
            originalItems = null;
        }
        notifyIfWanted();
    }

    public void clearItems() {
        clear();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            Collections.sort(target(), comparator);
            if (target() != items) {
                Collections.sort(items, comparator);
            }
        }
        notifyIfWanted();
    }

    /**
     * With false, add, addAll, clear and sort leave the refresh to the caller's next
     * notifyDataSetChanged, which turns notifying back on.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    private void notifyIfWanted() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * While the items are being fetched the list shows no rows; false shows the items again.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyIfWanted();
    }

    /**
     * Filters the items by the text, e.g. "@al" while a mention is typed.
     */
    public void filter(CharSequence text) {
        getFilter().filter(text);
    }

    private List<T> target() {
        return originalItems != null ? originalItems : items;
    }

    @Override
    public int getCount() {
        return loading ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            List<T> source;
            synchronized (lock) {
                if (originalItems == null) {
                    originalItems = new ArrayList<>(items);
                }
                source = new ArrayList<>(originalItems);
                constraint = text;
            }
            List<T> values = new ArrayList<>();
            for (T item : source) {
                if (matchesItem(item)) {
                    values.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = values;
            results.count = values.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence text, FilterResults results) {
            items = (List<T>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return convertToString(resultValue);
        }
    }
}
