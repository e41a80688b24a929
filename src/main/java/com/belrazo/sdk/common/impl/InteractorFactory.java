package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.RoutingChannelInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;

/**
 * Hands the SDK's screens the model interactors they work through.
 */
public final class InteractorFactory {
    private static final InteractorFactory INSTANCE = new InteractorFactory();

    private InteractorFactory() {
    }

    public static InteractorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sign-in, sign-up, verification codes and password reset.
     */
    public UserInteractor makeLoginInteractor() {
        return UserInteractor.getInstance();
    }

    /**
     * The signed-in user's own profile session.
     */
    public BinderSessionInteractor makeMyProfileInteractor() {
        return SessionManager.getInstance();
    }

    /**
     * A new interactor over the org's routing (ACD) channels.
     */
    public EntityListInteractor makeACDChannelListInteractor() {
        return new RoutingChannelInteractorImpl();
    }

    /**
     * A new interactor over the signed-in user's binders.
     */
    public BinderInteractor2 makeUserBindersInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * A new interactor that adds files and messages to a binder; removeMessage(board) binds it first.
     */
    public ChatInteractor makeFileImportInteractor() {
        return new ChatFileInteractor();
    }
}
