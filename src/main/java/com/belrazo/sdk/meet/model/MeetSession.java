package com.belrazo.sdk.meet.model;

/**
 * A meet the user has joined.
 */
public interface MeetSession {
    Meet getMeet();
}
