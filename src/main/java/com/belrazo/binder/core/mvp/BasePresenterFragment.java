package com.belrazo.binder.core.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;

/**
 * A fragment with a presenter. The subclass creates the presenter and attaches itself; the
 * presenter is detached with the view and cleaned up with the fragment. A subclass that does not
 * inflate its view in onCreateView builds it in initViews with mInflater and setContentView.
 */
public class BasePresenterFragment<P extends Presenter> extends BaseFragment {
    protected P presenter;
    protected LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        initViews(savedInstanceState);
        return mRootView;
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    public void setContentView(View view) {
        mRootView = view;
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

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
