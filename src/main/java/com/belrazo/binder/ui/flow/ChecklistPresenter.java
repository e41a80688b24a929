/*
 * Operations the checklist screen asks of its presenter, which is initialized with a BinderFlow
 * and reports back through ChecklistView.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.ui.vo.ChecklistItem;

import java.util.List;

public interface ChecklistPresenter extends Presenter<ChecklistView, BinderFlow> {
    void addTask(NamedEntity checklist, String text, List<String> mentions);

    void deleteChecklist(NamedEntity checklist);

    void cancelChanges();

    void createChecklist(String newName, List<String> mentions, List<ChecklistItem> titles);

    void setItemChecked(ChecklistItem item, boolean check);

    void deleteItem(NamedEntity entity, ChecklistItem removeItem);

    void updateItemText(ChecklistItem item);

    /**
     * The fragment passes null for an empty list, and the items deleted during edit mode as the
     * last argument.
     */
    void updateChecklist(NamedEntity checklist, String newName, List<String> mentions, List<ChecklistItem> updatedItems,
                         List<ChecklistItem> deletedItems, List<ChecklistItem> unCheckedItems);
}
