package com.belrazo.binder.core.mvp;

import com.belrazo.binder.feature.base.BaseFragment2;

/**
 * A list fragment with a presenter, detached with the view and cleaned up with the fragment.
 */
public class BaseListFragment<P extends Presenter> extends BaseFragment2 {
    protected P presenter;

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }
}
