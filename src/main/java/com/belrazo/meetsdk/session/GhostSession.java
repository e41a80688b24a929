package com.belrazo.meetsdk.session;

/**
 * A session that could not be ended or left on the server: whether an end was asked for, when,
 * and its meet key.
 */
public class GhostSession {
    public final boolean endRequested;
    public final long time;
    public final String meetKey;

    public GhostSession(boolean endRequested, long time, String meetKey) {
        this.endRequested = endRequested;
        this.time = time;
        this.meetKey = meetKey;
    }
}
