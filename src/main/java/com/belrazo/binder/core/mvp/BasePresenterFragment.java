package com.belrazo.binder.core.mvp;

import com.belrazo.binder.core.base.BaseFragment;

/**
 * A fragment with a presenter. The subclass creates the presenter and attaches itself; the
 * presenter is detached with the view and cleaned up with the fragment.
 */
public class BasePresenterFragment<P extends Presenter> extends BaseFragment {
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
