package com.belrazo.meetsdk;

import com.belrazo.binder.model.vo.FileInfo;

import java.util.List;

/**
 * The chat feature of a meet session (chat.ChatProvider): its entries, sending a text
 * (removeParticipant) or a file (loadParticipants). New entries reach the listener through
 * onParticipantsRemoved, deleted ones through onParticipantsAdded, as ChatProvider reports them.
 */
public interface ParticipantList {

    interface ParticipantListener {
        void onParticipantsAdded(ParticipantList participantList, List<RosterEntry> participants);

        void onParticipantsRemoved(ParticipantList participantList, List<RosterEntry> participants);
    }

    List<RosterEntry> getParticipants();

    void loadParticipants(FileInfo file, MeetCallback<Void> callback);

    void removeParticipant(String message, MeetCallback<Void> callback);
}
