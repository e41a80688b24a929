/*
 * Presenter for the contact form. attachView obtains a UserInteractor from InteractorFactory.
 * submitMessage shows progress, passes email, name and message to the interactor's resetPassword
 * call, and reports success or error back to the view.
 */
package com.belrazo.mepwl.contactus;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.sdk.common.impl.InteractorFactory;

public class ContactUsPresenterImpl extends BasePresenter<ContactUsView, Void> implements ContactUsPresenter {

    /**
     * Set only in attachView, so submitMessage must not run before a view has been attached.
     */
    private UserInteractor loginInteractor;

    @Override
    public void submitMessage(final String email, final String name, final String message) {
        if (view != null)
            view.showProgress();
        loginInteractor.resetPassword(email, name, message, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The view may be detached while the request runs, so each callback checks it
                // first. On success, onMessageSent runs before hideProgress.
                if (view != null) {
                    view.onMessageSent();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError();
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void initialize(Void resp) {
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void attachView(ContactUsView view) {
        super.attachView(view);
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }
}
