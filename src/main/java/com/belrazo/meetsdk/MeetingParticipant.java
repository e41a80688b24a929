package com.belrazo.meetsdk;

/**
 * One participant of a live meet as the meeting engine reports it (RosterParticipant implements
 * it). VideoState is the VoIP mute state, AudioState the telephony state and CameraState the video
 * presence, as RosterParticipant fills them.
 */
public interface MeetingParticipant {

    enum AudioState {
        None, Mute, Unmute
    }

    enum VideoState {
        None, Mute, Unmute
    }

    enum CameraState {
        NotIn, InCameraOn, InCameraOff
    }

    String getParticipantId();

    boolean isMyself();

    AudioState getAudioState();

    VideoState getVideoState();

    CameraState getCameraState();
}
