/*
 * Base row holder that stores a selected flag and hands its adapter position and item id to a
 * shared SelectionModel through notifySelectionChange, which onRebind also calls. When the model
 * is null, that report is skipped.
 */
package com.belrazo.binder.ui.files;

import android.support.v7.widget.RebindReportingHolder;
import android.view.View;

public abstract class BaseFileViewHolder extends RebindReportingHolder implements SelectableHolder {

    protected final SelectionModel selectionModel;
    private boolean selected;

    public BaseFileViewHolder(View itemView, SelectionModel selectionModel) {
        super(itemView);
        this.selectionModel = selectionModel;
    }

    @Override
    public void notifySelectionChange() {
        if (selectionModel != null) {
            selectionModel.update(this, getPosition(), getItemId());
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    protected void onRebind() {
        notifySelectionChange();
    }
}
