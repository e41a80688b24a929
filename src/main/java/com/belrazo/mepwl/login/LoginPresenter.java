package com.belrazo.mepwl.login;

/**
 * Base of the login presenter: holds the attached login view, which the login tasks report to.
 */
public abstract class LoginPresenter implements AddAccountPresenter {
    AddAccountView view;

    @Override
    public void initialize(String data) {
    }

    @Override
    public void attachView(AddAccountView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
