/*
 * Wires a RecyclerView to the one PageGroupAdapter it owns. Both constructors lay it out as a
 * three-column grid, and the two public setters pass the page list and the click listener straight
 * to that adapter.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.files.PageGroupAdapter;

import java.util.List;

/**
 * A grid of a file's pages to pick one from; clicks go to the preview listener.
 */
public class MultiPagesContainer extends RecyclerView {
    private final PageGroupAdapter adapter = new PageGroupAdapter();

    public MultiPagesContainer(Context context) {
        super(context);
        init(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Three columns per row, so seven pages fill three rows of 3, 3 and 1.
        setLayoutManager(new GridLayoutManager(context, 3));
        setAdapter(adapter);
    }

    public void setListItems(List<Page> pages) {
        adapter.setPages(pages);
    }

    public void setOnPreviewClickListener(PageGroupAdapter.PageGroupListener listener) {
        adapter.setPageListener(listener);
    }
}
