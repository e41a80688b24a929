package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;

/**
 * Lists the pages of one file for a PageGroupView: init with the file, then attach the view.
 */
public interface PageGroupPresenter {
    void init(BinderFile file);

    void attachView(PageGroupView view);

    void detachView();

    void cleanup();
}
