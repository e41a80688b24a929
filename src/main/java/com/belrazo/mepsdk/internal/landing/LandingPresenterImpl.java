/*
 * Keeps a LandingView between attachView and detachView and forwards ApiCallback results to it. On
 * completion it hides progress and hands over the conversation; on error it only hides progress.
 * Results that arrive after detach are dropped.
 */
package com.belrazo.mepsdk.internal.landing;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Landing Presenter Implement
 */

public class LandingPresenterImpl implements LandingPresenter, ApiCallback<UserBinder> {

    private com.belrazo.mepsdk.internal.landing.LandingView view;

    @Override
    public void initialize(Void args) {
    }

    @Override
    public void attachView(com.belrazo.mepsdk.internal.landing.LandingView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
    }

    //////////////////Implements for ApiCallback///////////////////////
    @Override
    public void onCompleted(UserBinder conversation) {
        if (view != null) {
            view.hideProgress();
            view.onConversationCreated(conversation);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (view != null) {
            view.hideProgress();
        }
    }
}
