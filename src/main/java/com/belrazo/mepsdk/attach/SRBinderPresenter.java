/*
 * Presenter contract that pairs an SRItemsView with a UserBinder as its initial data.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface SRBinderPresenter extends Presenter<SRItemsView, UserBinder> {
}
