/*
 * Operations the presenter calls on the transaction list view: replace all items, add some, remove
 * some, or redraw after a change.
 */
package com.belrazo.binder.transaction;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.WorkflowTask;

import java.util.List;

public interface TransactionListView extends BaseView {

    public void setListItems(List<WorkflowTask> items);

    public void addItems(List<WorkflowTask> items);

    public void refreshItems(List<WorkflowTask> items);

    public void removeItems(List<WorkflowTask> items);
}
