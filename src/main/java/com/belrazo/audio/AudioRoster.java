package com.belrazo.audio;

/**
 * One participant of the VoIP channel: its roster id, stream id (ssrc) and mute state.
 */
public class AudioRoster {
    public String rosterId;
    public long ssrc;
    public boolean isMuted;
}
