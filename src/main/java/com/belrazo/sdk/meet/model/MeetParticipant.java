package com.belrazo.sdk.meet.model;

import com.belrazo.sdk.common.model.User;

/**
 * A participant of a meet the user has joined (the user behind one roster of the meet).
 */
public interface MeetParticipant extends User {
}
