/*
 * Presenter contract for the existing-checklist screen, started from a BinderFlow and told which
 * checklist was chosen.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Checklist;

public interface ExistChecklistPresenter  extends Presenter<ExistChecklistView, BinderFlow>  {
    void selectChecklist(Checklist checklist);
}
