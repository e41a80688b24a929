/*
 * Presenter contract for the binder picker: create a binder, post a chosen binder, load binders
 * into the view, or fetch them for a callback.
 */
package com.belrazo.binder.selectbinder;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

public interface SelectBinderPresenter extends Presenter<SelectBinderView, Void> {
    void createBinder(String title);
    void publishBinderSelected(final UserBinder userBinderVO, Bundle bundle);
    void loadBinders(int actionId);
    /**
     * Returns the list through the callback instead of the view, so it can run with no view
     * attached.
     */
    void fetchBinders(ResultCallback<List<UserBinder>> callback);
}
