package com.belrazo.binder.ui.pager;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

/**
 * Lists the pages and files a pager shows (initialize with the PageItem, attach the pager) and
 * tells the pager when they change.
 */
public interface PageLoader extends Presenter<BinderPagerView, PageItem> {
    void reload(ResultCallback<List<EntityBase>> callback);
}
