package com.belrazo.binder.favorites;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Presenter of the mentions list: bound to the user (all mentions of the user) or to a binder
 * (the user's mentions in it), then attached to and detached from its view, and cleaned up.
 */
public interface IMentionsPresenter {
    void setBinder(EntityBase binder);

    void attach(MentionsView view);

    void detach();

    void cleanup();
}
