/*
 * Loads the user's binders for the select-channel screen. init creates the interactor; attachView
 * stores the view and starts loading; the callback shows the channels and hides progress only
 * while a view is attached. init must run before attachView, because loading is skipped while the
 * interactor is null. cleanup releases and clears the interactor.
 */
package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.Collection;

public class SelectChannelPresenterImpl implements SelectChannelPresenter {

    private SelectChannelView view;
    private BinderInteractor2 interactor;

    private void loadChannels() {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // On error only the progress indicator is hidden; nothing else is shown to the user
            // here.
            interactor.listBinders(true, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    if (view != null) {
                        view.showChannels(userBinders);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Package-private factory called by init; overriding it changes which interactor is used.
     */
    BinderInteractor2 createInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void attachView(SelectChannelView view) {
        this.view = view;

        loadChannels();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void init(Void extras) {
        this.interactor = createInteractor();
    }

    public void initialize(Void extras) {
        init(extras);
    }
}
