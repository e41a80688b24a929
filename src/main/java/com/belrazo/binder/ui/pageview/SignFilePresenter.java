/*
 * Hands a file's pages to a page group view: init stores the file, and attachView reads its pages
 * into setListItems.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;

import java.util.List;

public class SignFilePresenter implements PageGroupPresenter {
    private PageGroupView view;
    private BinderFile binderFile;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void init(BinderFile file) {
        binderFile = file;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void attachView(PageGroupView view) {
        this.view = view;
        // If init has not run, the view is attached but receives no list.
        if (binderFile != null) {
            List<Page> list = binderFile.getPages();
            this.view.setListItems(list);
        }
    }
}
