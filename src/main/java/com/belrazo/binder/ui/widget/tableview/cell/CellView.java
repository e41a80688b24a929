package com.belrazo.binder.ui.widget.tableview.cell;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one table cell, created by a CellFactory.
 */
public class CellView extends FrameLayout {
    public CellView(Context context) {
        super(context);
    }
}
