package com.belrazo.meetsdk;

/**
 * The video feature of a meet session: the local camera and leaving video. Its events reach a
 * RoomListener (the video view).
 */
public interface RoomController {

    interface RoomListener {
        void onParticipantVideoChanged(MeetingParticipant participant, boolean on);
    }

    CameraManager getCameraManager();

    void leave(MeetCallback<Void> callback);
}
