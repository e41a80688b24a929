package com.belrazo.binder.config;

/**
 * The host's hook for the user's video in a meet.
 */
public interface Dispatcher {
    void onVideoJoined();

    void onVideoLeft();
}
