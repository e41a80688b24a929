/*
 * View callbacks the creation presenter uses to refresh the add button.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.BaseView;

public interface TodoCreationView extends BaseView {
    void updateAddVisibility();
    void onDataChanged();
}
