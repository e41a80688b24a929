package com.belrazo.meetsdk;

/**
 * One entry of the in-meet chat (a comment or a shared file), with the participant who posted it.
 */
public interface RosterEntry {

    MeetingParticipant getParticipant();

    long getCreatedTime();
}
