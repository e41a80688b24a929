/*
 * Abstract hooks that build and refresh table cell views and headers from CellModel data, with the
 * view type chosen by column position. updateCell takes and returns a type T chosen by the caller,
 * and updateHeader returns the HeaderView it filled.
 */
package com.belrazo.binder.ui.widget.tableview.adapter;

import android.content.Context;

import com.belrazo.binder.ui.widget.tableview.cell.CellModel;
import com.belrazo.binder.ui.widget.tableview.cell.CellView;
import com.belrazo.binder.ui.widget.tableview.cell.HeaderModel;
import com.belrazo.binder.ui.widget.uitableview.view.HeaderView;

public abstract class CellFactory<T> {
    public abstract CellView createCell(Context context, CellModel model);
    public abstract int getItemViewType(int columnPosition);
    public abstract int getViewTypeCount();
    public abstract T updateCell(Context context, CellModel model, CellView cellView, T cellValue);

    public abstract HeaderModel createHeader(Context context, CellModel model);
    public abstract HeaderView
    updateHeader(Context context, CellModel model, HeaderModel headerModel,
                               HeaderView view);
}
