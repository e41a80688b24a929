/*
 * Holds the meet options a host app reads through getters: sixteen flags start true, five start
 * false, and a list of extra add-file entries starts empty. No member here changes a flag, so each
 * getter returns its field's initial value. The list is the only part that can change, and it
 * changes through the reference that getExtraAddFileEntries returns.
 */
package com.belrazo.sdk.meet.controller;

import com.belrazo.sdk.chat.controller.ChatConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * What a host app allows in a meet (MeetSessionControllerImpl holds it). The defaults restrict
 * nothing: every feature is on, nothing starts by itself, attendees join VoIP unmuted.
 */
public class MeetSessionConfig {
    private boolean telephonyEnabled = true;
    private boolean voipEnabled = true;
    private boolean videoEnabled = true;
    private boolean chatEnabled = true;
    private boolean addFileEnabled = true;
    private boolean recordingEnabled = true;
    private boolean inviteParticipantEnabled = true;
    private boolean meetIdEnabled = true;
    private boolean meetLinkEnabled = true;
    private boolean clipMeetScreenEnabled = true;
    private boolean minimizeViewEnabled = true;
    private boolean proximityMonitoringEnabled = true;
    private boolean activateCameraByAttendeeEnabled = true;
    private boolean unmuteByAttendeeEnabled = true;
    private boolean unmuteByHostEnabled = true;
    private boolean unmuteByPresenterEnabled = true;
    /**
     * The fields from here down have no initializer, so they take Java's default of false; the
     * sixteen fields above are set to true explicitly.
     */
    private boolean attendeeJoinVoipMutedEnabled;
    private boolean autoJoinVoipEnabled;
    private boolean autoStartVideoEnabled;
    private boolean autoRecordingEnabled;
    private boolean autoShareHostLocation;
    /**
     * The list is final and created once, so every getExtraAddFileEntries call returns this same
     * live list, and entries added to it stay for the life of this config.
     */
    private final List<ChatConfig.AddFileEntry> extraAddFileEntries = new ArrayList<>();

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    /**
     * Some getter names use different casing from their fields (VoIP, MeetID,
     * AttendeeJoinVoIPMuted), and isAutoShareHostLocation has no Enabled suffix, so match each
     * getter to its field by its return statement, not by name.
     */
    public boolean isVoIPEnabled() {
        return voipEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isInviteParticipantEnabled() {
        return inviteParticipantEnabled;
    }

    public boolean isMeetIDEnabled() {
        return meetIdEnabled;
    }

    public boolean isMeetLinkEnabled() {
        return meetLinkEnabled;
    }

    public boolean isClipMeetScreenEnabled() {
        return clipMeetScreenEnabled;
    }

    public boolean isMinimizeViewEnabled() {
        return minimizeViewEnabled;
    }

    public boolean isProximityMonitoringEnabled() {
        return proximityMonitoringEnabled;
    }

    public boolean isActivateCameraByAttendeeEnabled() {
        return activateCameraByAttendeeEnabled;
    }

    public boolean isUnmuteByAttendeeEnabled() {
        return unmuteByAttendeeEnabled;
    }

    public boolean isUnmuteByHostEnabled() {
        return unmuteByHostEnabled;
    }

    public boolean isUnmuteByPresenterEnabled() {
        return unmuteByPresenterEnabled;
    }

    public boolean isAttendeeJoinVoIPMutedEnabled() {
        return attendeeJoinVoipMutedEnabled;
    }

    public boolean isAutoJoinVoIPEnabled() {
        return autoJoinVoipEnabled;
    }

    public boolean isAutoStartVideoEnabled() {
        return autoStartVideoEnabled;
    }

    public boolean isAutoRecordingEnabled() {
        return autoRecordingEnabled;
    }

    public boolean isAutoShareHostLocation() {
        return autoShareHostLocation;
    }

    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }
}
