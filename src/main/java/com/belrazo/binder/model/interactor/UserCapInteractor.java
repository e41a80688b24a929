package com.belrazo.binder.model.interactor;

/**
 * Plan capabilities (limits) of the current user and of a meet's owner, fetched from the server and
 * then read from a local cache.
 */
public interface UserCapInteractor {

    /**
     * Fetches the current user's caps.
     */
    void sync(ResultCallback<Void> callback);

    /**
     * Fetches the caps of the owner of the meet with this session key.
     */
    void loadCapabilities(String sessionKey, ResultCallback<Void> callback);

    /**
     * As loadCapabilities; keepPrevious takes the current user's caps instead of asking the server.
     */
    void checkCaps(String sessionKey, boolean keepPrevious, ResultCallback<Void> callback);

    /**
     * A cached cap: type 1 the current user's, any other the meet owner's; defVal when absent.
     */
    long getCap(int type, String capName, long defVal);
}
