/*
 * Receives taps and long presses on table cells, along with the view and its CellModel.
 */
package com.belrazo.binder.ui.widget.tableview.adapter;

import android.view.View;

import com.belrazo.binder.ui.widget.tableview.cell.CellModel;

public interface ItemClickListener {
    public void onItemClick(View view, CellModel cellModel);
    public boolean onItemLongClick(View view, CellModel cellModel);
}
