/*
 * Adds two plain fields to ThreadSafeListAdapter: a filter text and one extra element of the item
 * type. Both start null and nothing here filters on them, so subclasses decide how to use them.
 */
package com.belrazo.binder.list;

import android.content.Context;

import com.belrazo.binder.ui.common.ThreadSafeListAdapter;

public abstract class FilterableListAdapter<T> extends ThreadSafeListAdapter<T> {
    private String filterText;
    private T extra;

    public FilterableListAdapter(Context context) {
        super(context);
    }

    public String getFilterText() {
        return this.filterText;
    }

    public T getExtra() {
        return this.extra;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setExtra(T t) {
        this.extra = t;
    }
}
