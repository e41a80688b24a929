package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Presenter of the search filter screen: hands the contacts picked for the sender filter to its
 * ContactSearchView.
 */
public interface FilterPresenter extends Presenter<ContactSearchView, Void> {
}
