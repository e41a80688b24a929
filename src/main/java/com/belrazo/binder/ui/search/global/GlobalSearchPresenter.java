/*
 * Presenter contract tied to GlobalSearchView with no extra argument type. startSearch carries the
 * query, a type, binder and comment-creator lists, a date range and a load-more flag.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

public interface GlobalSearchPresenter extends Presenter<GlobalSearchView, Void> {

    void startSearch(String query, String type,
                     List<String> searchBinderList,
                     List<String> commentCreatorList,
                     GlobalSearchInteractor.DateRange dateRange,
                     boolean loadMore);
}
