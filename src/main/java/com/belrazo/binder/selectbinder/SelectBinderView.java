/*
 * Callbacks the picker presenter calls on its screen: load results, a newly created binder, and
 * errors from creating one.
 */
package com.belrazo.binder.selectbinder;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;

public interface SelectBinderView extends BaseView {
    void onError(int errorCode, String err);

    /**
     * The collection may be the presenter's own list, and the fragment removes entries from it in
     * place.
     */
    void onBindersLoaded(Collection<UserBinder> binders);

    void onBinderCreated(UserBinder userBinder);
}
