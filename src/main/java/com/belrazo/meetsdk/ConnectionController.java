package com.belrazo.meetsdk;

import java.util.List;

/**
 * The audio feature of a meet session (VoIP): who is heard, and leaving it. Its events reach a
 * ConnectionListener.
 */
public interface ConnectionController {

    interface ConnectionListener {
        void onConnected(ConnectionController connectionController);

        void onDisconnected(ConnectionController connectionController);

        void onConnectionError(ConnectionController connectionController, MeetError error);

        /**
         * The participants currently speaking.
         */
        void onParticipantsChanged(ConnectionController connectionController, List<MeetingParticipant> participants);

        void onStreamsChanged(ConnectionController connectionController, List<ParticipantEntry> participants);
    }

    /**
     * One participant's audio stream.
     */
    class ParticipantEntry {
        public final MeetingParticipant participant;
        public final long ssrc;

        public ParticipantEntry(MeetingParticipant participant, long ssrc) {
            this.participant = participant;
            this.ssrc = ssrc;
        }
    }

    void leave(MeetCallback<Void> callback);

    /**
     * Mutes this user's own VoIP audio (local: others stop hearing this device).
     */
    void mute(MeetCallback<Void> callback);

    void unmute(MeetCallback<Void> callback);
}
