/*
 * View side of the existing-checklist screen; receives the checklists to display.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Checklist;

import java.util.List;

public interface ExistChecklistView extends BaseView {
    void showChecklist(List<Checklist> checklistList);
}
