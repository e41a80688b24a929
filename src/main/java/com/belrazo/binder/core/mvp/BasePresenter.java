package com.belrazo.binder.core.mvp;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

/**
 * Presenter base: holds the attached view and forwards progress and errors to it while one is
 * attached.
 */
public abstract class BasePresenter<V extends BaseView, T> implements Presenter<V, T> {
    protected V view;

    @Override
    public void initialize(T data) {
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
    }

    /**
     * The app went to the background; a presenter that holds work to pause overrides it.
     */
    public void onBackground() {
    }

    protected void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    protected void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    protected void showError(String message) {
        if (view != null) {
            view.showError(message);
        }
    }

    /**
     * A callback that hides the progress and shows the error, if any, on the view.
     */
    protected <R> ResultCallback<R> createCallback(Class<R> type, String tag) {
        return createCallback(type, tag, true);
    }

    protected <R> ResultCallback<R> createCallback(Class<R> type, String tag, final boolean showErrors) {
        final String logTag = tag;
        return new ResultCallback<R>() {
            @Override
            public void onCompleted(R result) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "onError: code={}, message={}", errorCode, errorMessage);
                hideProgress();
                if (showErrors) {
                    showError(errorMessage);
                }
            }
        };
    }
}
