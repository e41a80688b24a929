package com.belrazo.binder.core.mvp;

/**
 * What every presenter may ask of its view: a progress indicator and an error message.
 */
public interface BaseView {
    void showProgress();

    void hideProgress();

    void showError(String message);
}
