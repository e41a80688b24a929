package com.belrazo.sdk.meet.model;

import java.util.List;

/**
 * A meet the user has joined.
 */
public interface MeetSession {
    Meet getMeet();

    /**
     * Who is in the meet while the user is in it (empty otherwise).
     */
    List<MeetParticipant> getParticipants();
}
