/*
 * Records the pressed child's position and adapter id in showContextMenuForChild, then hands off
 * to the framework, which reads the record through getContextMenuInfo while building the menu. The
 * record must be stored before the super call, or the menu would get the previous item's info.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

/**
 * A RecyclerView whose items can open a context menu: the menu info is an
 * AdapterView.AdapterContextMenuInfo with the long-pressed item's view, position and id.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A child with no adapter position opens no menu and leaves the previous info in place.
        if (position == NO_POSITION) {
            return false;
        }
        long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
        return super.showContextMenuForChild(originalView);
    }
}
