/*
 * Callback contract for meet start and end, participant changes, document page updates and
 * connection state, most carrying a caller-supplied timestamp.
 */
package com.belrazo.binder.config;

public interface MeetEventListener {
    void onMeetStarted();

    void onMeetEnded();

    void onParticipantJoined(String userBinderId, long joinTime);

    void onParticipantLeft(long timestamp);

    void onParticipantMuted(long timestamp);

    void onParticipantRemoved(String uniqueId, long timestamp);

    void onDocumentUpdated(String docId, long page, long timestamp);

    void onConnected();

    void onDisconnected(String message, long timestamp);
}
