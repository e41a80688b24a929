/*
 * Base list adapter over a list of items, meant to be filled from any thread. Each mutator takes
 * the lock, changes pendingItems if it is set or the displayed items otherwise, then notifies
 * observers outside the lock unless automatic notification is off. Views come from obtainView,
 * which reuses a recycled view or asks the subclass for newView, and always binds it through
 * bindView.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter whose mutators lock on `lock` and, while pendingItems is non-null, write to it
 * instead of the displayed items. getCount reads items without the lock.
 */
public abstract class ThreadSafeListAdapter<T> extends BaseAdapter {
    protected final Object lock = new Object();
    /**
     * Starts as an empty ArrayList from the Context constructor.
     */
    protected List<T> items;
    // When set, modifications go here instead of the displayed items
    protected ArrayList<T> pendingItems;
    /**
     * The Context constructor sets both layout ids to 0; they are handed unchanged to newView.
     */
    private int dropDownResId;
    private int viewResId;
    private Context context;
    /**
     * Turning this off batches changes. Example: three addAll calls followed by
     * notifyDataSetChanged give one refresh, and the flag is true again afterwards.
     */
    private boolean notifyOnChange = true;

    public ThreadSafeListAdapter(Context context) {
        init(context, 0, new ArrayList<T>());
    }

    private void init(Context context, int viewResId, List<T> objects) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResId = viewResId;
        this.viewResId = viewResId;
        this.items = objects;
    }

    public void add2(T object) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void clear() {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    public Context getContext2() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return obtainView(i, view, viewGroup, dropDownResId);
    }

    /**
     * A position at or past the end gives null instead of throwing; a negative position still
     * throws.
     */
    @Override
    public T getItem(int position) {
        synchronized (lock) {
            if (position >= items.size())
                return null;
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids are not stable when items move.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return obtainView(i, view, viewGroup, viewResId);
    }

    /**
     * Removes only the first element equal to object.
     */
    public void remove(T object) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Collections.sort is stable, so equal elements keep their order.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (pendingItems != null) {
                Collections.sort(pendingItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    protected abstract void bindView(View view, Context context, int i);

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Automatic notification is re-enabled after every explicit notify
        notifyOnChange = true;
    }

    /**
     * A recycled view is reused as it is, so bindView must reset everything it shows.
     */
    private View obtainView(int i, View view, ViewGroup viewGroup, int resId) {
        View result;
        if (view != null) {
            result = view;
        } else {
            result = newView(context, i, viewGroup, resId);
        }
        bindView(result, context, i);
        return result;
    }

    protected abstract View newView(Context context, int i, ViewGroup viewGroup, int i2);
}
