package com.belrazo.binder.ui.meet;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * Counterpart of CobrowsePresenter. Its only own callback is onViewReady.
 */
public interface CobrowseView extends BaseView {

    void onViewReady();
}
