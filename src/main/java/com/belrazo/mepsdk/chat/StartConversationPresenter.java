/*
 * Turns a contact relation into an open conversation in two async steps: startConversation calls
 * updateInvitee on the relation interactor, and the binder id it returns is fetched through the
 * user binders interactor and handed to the view. initialize creates the interactor and cleanup
 * releases it. Between those calls the view may attach and detach at any time, since every
 * callback checks for a detached view.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class StartConversationPresenter implements Presenter<StartConversationView, UserRelation> {
    private StartConversationView view;
    private RelationInteractorImpl interactor;

    /**
     * Success shows the binder and failure shows the error dialog; both end the progress begun in
     * startConversation.
     */
    private void queryBinder(String binderId) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + binderId);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinder(binderId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (view != null) {
                    view.showBinder(binder);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showErrorDialog();
                    view.hideProgress();
                }
            }
        });
    }

    public void startConversation(UserRelation userRelation) {
        // Does nothing before initialize or after cleanup, while the interactor is null.
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // The binder id from a successful update drives queryBinder; an error ends the chain
            // without fetching any binder.
            interactor.updateInvitee(userRelation, false, new ResultCallback<String>() {
                @Override
                public void onCompleted(String binderId) {
                    queryBinder(binderId);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.showErrorDialog();
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void initialize(UserRelation object) {
        interactor = new RelationInteractorImpl();
        interactor.addListener(SessionManager.getInstance(), null);
    }

    @Override
    public void attachView(StartConversationView view) {
        this.view = view;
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
}
