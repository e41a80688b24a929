/*
 * Presenter contract for to-do creation; canCreate decides whether the add button is shown.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface TodoCreationPresenter extends Presenter<TodoCreationView, UserBinder> {
    boolean canCreate();
}
