package com.belrazo.meetsdk.session;

/**
 * What a session tells each active feature provider about its connection.
 */
public interface ComponentListener {

    void onSessionReconnecting();

    void onSessionReconnected();

    void onSessionEnded();
}
