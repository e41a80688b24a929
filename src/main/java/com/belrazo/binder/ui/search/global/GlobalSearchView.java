/*
 * Callbacks through which global search delivers results, further results, an empty outcome or an
 * error message to the screen.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

public interface GlobalSearchView extends BaseView {
    void showResults(List<GlobalSearchInteractor.SearchItem> items);
    void showMoreResults(List<GlobalSearchInteractor.SearchItem> items);
    void showNoResults();

    void showErrorMessage(String msg);
}
