/*
 * Keeps one process-wide MeetFeatureFlags object of boolean meet feature switches. getInstance
 * lazily builds the holder, and its constructor creates the flags once. getSettings returns that
 * same mutable object each time, so a field changed through one caller is seen by every later
 * caller. The flags start at the defaults declared on each field.
 */
package com.belrazo.binder.config;

public class MeetSettingsHolder {
    private MeetFeatureFlags settings;
    private static MeetSettingsHolder instance;

    public static MeetSettingsHolder getInstance() {
        if (instance == null) {
            instance = new MeetSettingsHolder();
        }
        return instance;
    }

    /**
     * Creating the flags here means any instance, including one built with this public constructor
     * outside getInstance, gets its own object with default values.
     */
    public MeetSettingsHolder() {
        this.settings = new MeetFeatureFlags();
    }

    public MeetFeatureFlags getSettings() {
        return settings;
    }

    /**
     * Most switches default to true. scheduleMeetEnabled, autoJoinVOIP, autoStartVideo,
     * attendeeJoinMeetMuted and both unmute switches default to false. Names ending in Disabled,
     * and hideMeetID, are inverted, so their false default leaves the feature shown.
     */
    public static class MeetFeatureFlags {

        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;
        private boolean scheduleMeetEnabled = false;
        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;
        private boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateOfParticipants = true;
        /**
         * Still defaults to true and is still printed by toString.
         */
        @Deprecated
        public boolean hasParticipantsList = true;
        public boolean attendeeJoinMeetMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;
        public boolean unMuteAttendeeForHostEnabled = false;
        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;
        public boolean clipMeetScreenEnabled = true;
        public boolean saveMeetFileEnabled = true;
        public boolean chatDisabled = false;
        public boolean participantPanelDisabled = false;
        public boolean ringCallEnabled = true;
        public boolean hideMeetID = false;

        public MeetFeatureFlags() {
        }

        @Override
        public String toString() {
            // Prints the simple class name, then every field in declaration order, private ones
            // included, for example MeetFeatureFlags[telephonyEnabled=true,...,hideMeetID=false,],
            // with a comma left before the closing bracket.
            return MeetFeatureFlags.class.getSimpleName() + "[telephonyEnabled=" + this.telephonyEnabled + ",voiceIPEnabled=" + this.voiceIPEnabled + ",videoEnabled=" + this.videoEnabled + ",shareScreenEnabled=" + this.shareScreenEnabled + ",shareDocumentEnabled=" + this.shareDocumentEnabled + ",meetRecordingEnabled=" + this.meetRecordingEnabled + ",scheduleMeetEnabled=" + this.scheduleMeetEnabled + ",autoJoinVOIP=" + this.autoJoinVOIP + ",autoStartVideo=" + this.autoStartVideo + ",inviteParticipants=" + this.inviteParticipants + ",inviteForAttendee=" + this.inviteForAttendee + ",inviteViaSMS=" + this.inviteViaSMS + ",inviteViaEmail=" + this.inviteViaEmail + ",meetLinkEnabled=" + this.meetLinkEnabled + ",enableAnnotateOfPartcipants=" + this.enableAnnotateOfParticipants + ",hasParticipantsList=" + this.hasParticipantsList + ",attendeeJoinMeetMuted=" + this.attendeeJoinMeetMuted + ",hasUnmuteForAttendee=" + this.hasUnmuteForAttendee + ",hasVideoForAttendee=" + this.hasVideoForAttendee + ",unMuteAttendeeForHostEnabled=" + this.unMuteAttendeeForHostEnabled + ",unMuteAttendeeForPresenter=" + this.unMuteAttendeeForPresenter + ",supportMeetFloatMode=" + this.supportMeetFloatMode + ",clipMeetScreenEnabled=" + this.clipMeetScreenEnabled + ",saveMeetFileEnabled=" + this.saveMeetFileEnabled + ",chatDisabled=" + this.chatDisabled + ",participantPanelDisabled=" + this.participantPanelDisabled + ",ringCallEnabled=" + this.ringCallEnabled + ",hideMeetID=" + this.hideMeetID + ",]";
        }
    }
}
