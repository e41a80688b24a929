package com.belrazo.meetsdk.session;

/**
 * Told when the session has ended, or when ending or leaving it failed (with the session left
 * behind).
 */
public interface EndCallback {

    void onEnded();

    void onEndFailed(GhostSession session, int errorCode, String message);
}
