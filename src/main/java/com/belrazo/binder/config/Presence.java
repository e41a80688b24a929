package com.belrazo.binder.config;

import com.belrazo.binder.model.interactor.ResultCallback;

/**
 * The host's presence source: asked for a user's presence by unique id.
 */
public interface Presence {
    void requestPresence(String uniqueId, ResultCallback<Void> callback);
}
