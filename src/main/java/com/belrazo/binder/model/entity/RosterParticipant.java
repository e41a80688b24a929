/*
 * Models one meeting roster entry both as a user entity and as a meeting participant, reading
 * names, contact details, roles, session membership and mute flags from stored properties. Video,
 * camera and audio states are derived from combinations of those flags. A locally set status can
 * override the server's VoIP mute flag and VoIP membership. Integer properties are mapped to enums
 * for invite state, update type and waiting room status, and the team accessor caches a team
 * entity keyed by the stored team id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.core.WaitingRoomStatus;
import com.belrazo.binder.util.NameFormatter;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingParticipant.AudioState;
import com.belrazo.meetsdk.MeetingParticipant.CameraState;
import com.belrazo.meetsdk.MeetingParticipant.VideoState;
import com.belrazo.util.Log;

/**
 * A roster entity, also exposed as a meeting participant.
 */
public class RosterParticipant extends User2 implements MeetingParticipant {
    private static final String TAG = "RosterParticipant";

    /**
     * Cached team built by getTeam; it is replaced when the stored team id changes and cleared
     * when that id is empty.
     */
    private Team team;

    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_DISPLAY_EMAIL = "display_email";

    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_LAST_NAME = "last_name";
    public static final String FIELD_PHONE_NUMBER = "phone_number";
    public static final String FIELD_DISPLAY_PHONE_NUMBER = "display_phone_number";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_IS_PRESENTER = "is_presenter";
    public static final String FIELD_IS_HOST = "is_host";
    public static final String FIELD_IS_TEAM = "is_team";
    public static final String FIELD_IS_BROADCAST = "is_broadcast";
    public static final String FIELD_IS_MYSELF = "is_myself";
    /**
     * Read by both isPending and checkOnline, which return opposite values.
     */
    public static final String FIELD_IS_ONLINE = "isonline";
    public static final String FIELD_UNIQUE_ID = "unique_id";
    public static final String FIELD_ORG_ID = "org_id";
    public static final String FIELD_INVITE_RESPONSE = "invite_response";
    public static final String FIELD_PARTICIPANT_NUMBER = "participant_number";
    public static final String FIELD_IS_VOIP_MUTED = "is_voip_muted";
    public static final String FIELD_IS_IN_VOIP = "is_in_voip_session";
    public static final String FIELD_IS_IN_TELEPHONY = "is_in_telephony_Session";
    public static final String FIELD_IS_IN_VIDEO = "is_in_video_session";
    public static final String FIELD_SSRC = "ssrc";
    public static final String FIELD_TEAM = "team";
    public static final String FIELD_UPDATE_TYPES = "update_types";
    public static final String FIELD_IS_TELEPHONY_MUTED = "is_telephone_muted";
    public static final String FIELD_IS_PURE_TELEPHONY_ROSTER = "is_pure_telephony_roster";
    public static final String FIELD_WAITING_ROOM_STATUS = "waiting_room_status";
    public static final String FIELD_TIME_ZONE = "time_zone";
    /**
     * Invite state of a roster
     */
    public static enum InviteState {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        /**
         * Numeric code matched by fromValue; the codes run from 0 to 3 in declaration order.
         */
        int value = 0;

        InviteState(int n) {
            value = n;
        }

        /**
         * Linear search over the constants by numeric value; an unmatched value such as 7 yields
         * WAIT_FOR_RESPONSE, which isCalling then reports as calling.
         */
        public static InviteState fromValue(int n) {
            InviteState[] values = InviteState.values();
            for (InviteState state : values) {
                if (state.getValue() == n)
                    return state;
            }
            // default
            return WAIT_FOR_RESPONSE;
        }

        public int getValue() {
            return value;
        }
    }

    // state of audioComponent
    private VideoState audioComponentStatus = null;

    /**
     * Update types decoded from the "update_types" bit field
     */
    public enum UpdateType {
        /**
         * The order here does not follow the bit values; getUpdateType maps bits 1, 2, 4 and 8 to
         * Voip, Telephony, Video and Tag.
         */
        None,
        Voip,
        Telephony,
        Video,
        Tag,
    }

    public RosterParticipant(ApiClient client, String objectId, String rosterId) {
        super(objectId, rosterId);
    }

    @Override
    public String getPhoneNumber() {
        return getStringProperty(FIELD_PHONE_NUMBER);
    }

    @Override
    public String getName() {
        // The raw name is passed only when this roster has an id; an entity without one gives the
        // formatter an empty string instead.
        return NameFormatter.formatFullName(getFirstName(), getLastName(), getEmail(),
            getPhoneNumber(), TextUtils.isEmpty(id) ? "" : getRawName());
    }

    @Override
    public String getRawName() {
        return getStringProperty(FIELD_NAME);
    }

    @Override
    public String getEmail() {
        return getStringProperty(FIELD_EMAIL);
    }

    @Override
    public String getDisplayEmail() {
        // The real email wins; the display email is used only when the email is null or empty.
        String str = getEmail();
        if (!StringUtils.isEmpty(str)) {
            return str;
        }
        return super.getStringProperty(FIELD_DISPLAY_EMAIL);
    }

    @Override
    public String getDisplayPhoneNumber() {
        // Uses the same fallback as the display email: the phone number first, then the display
        // phone number.
        String str = getPhoneNumber();
        if (!StringUtils.isEmpty(str)) {
            return str;
        }
        return super.getStringProperty(FIELD_DISPLAY_PHONE_NUMBER);
    }

    /**
     * Stores a local status that overrides the server flags in getVideoState and isInVoipChannel;
     * passing null restores the server-driven behavior.
     */
    public void setAudioComponentStatus(VideoState status) {
        this.audioComponentStatus = status;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    @Override
    public VideoState getVideoState() {
        if (audioComponentStatus != null) {
            // a locally set status takes precedence
            return audioComponentStatus;
        }
        // Without a local status, the current user reports None, and other participants map the
        // VoIP mute flag to Mute or Unmute.
        if (isMyself()) {
            return VideoState.None;
        }
        return getBooleanProperty(FIELD_IS_VOIP_MUTED) ? VideoState.Mute : VideoState.Unmute;
    }

    @Override
    public CameraState getCameraState() {
        // The broadcast flag decides camera on or off, but only for rosters in the video session;
        // all others are NotIn.
        if (isInVideoSession()) {
            return isBroadcast() ? CameraState.InCameraOn : CameraState.InCameraOff;
        }
        return CameraState.NotIn;
    }

    @Override
    public AudioState getAudioState() {
        // The telephony mute flag matters only inside a telephony session; outside it the state is
        // None whatever that flag says.
        if (!isInTelephonySession()) {
            return AudioState.None;
        }

        if (isTelephonyMuted()) {
            return AudioState.Mute;
        }

        return AudioState.Unmute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RosterParticipant that = (RosterParticipant) o;
        // Equality rests only on the participant id property, so two instances with the same id
        // are equal even if other properties differ, and two null ids also match.
        return org.apache.commons.lang3.StringUtils.equals(that.getParticipantId(), getParticipantId());
    }

    @Override
    public String getFirstName() {
        return getStringProperty(FIELD_FIRST_NAME);
    }

    @Override
    public String getLastName() {
        return getStringProperty(FIELD_LAST_NAME);
    }

    @Override
    public String getOrgId() {
        return getStringProperty(FIELD_ORG_ID);
    }

    @Override
    public String getParticipantId() {
        return getStringProperty("id");
    }

    @Override
    public boolean isPending() {
        // A roster counts as pending whenever the online flag reads false.
        return !getBooleanProperty(FIELD_IS_ONLINE);
    }

    @Override
    public boolean isMyself() {
        return getBooleanProperty(FIELD_IS_MYSELF);
    }

    public boolean isTelephonyMuted() {
        return getBooleanProperty(FIELD_IS_TELEPHONY_MUTED);
    }

    /**
     * Derived from getVideoState, so a local status of Mute counts even when the server flag says
     * otherwise.
     */
    public boolean isVoipMuted() {
        return getVideoState() == VideoState.Mute;
    }

    /**
     * @return the unique id of this roster
     */
    public String getUniqueId2() {
        return getStringProperty(FIELD_UNIQUE_ID);
    }


    public InviteState getInviteState() {
        int value = getIntProperty(FIELD_INVITE_RESPONSE);
        return InviteState.fromValue(value);
    }

    public long getParticipantNumber() {
        return super.getLongProperty(FIELD_PARTICIPANT_NUMBER);
    }

    @Override
    public String toString() {
        // Building the string runs isInVoipChannel, which writes log lines.
        return "[RosterId=" + getParticipantId() + ", identityId=" + getUniqueId2()
            + ", email=" + getEmail() + ", isPresenter=" + isPresenter() + ", isHost="
            + isHost() + ", inviteState=" + getInviteState() + ", orgId=" + getOrgId()
            + ", ssrc=" + getSsrc() + ",isInVoip=" + isInVoipChannel() + ", audioStatus="
            + getVideoState() + "]";
    }

    public boolean isHost() {
        return getBooleanProperty(FIELD_IS_HOST);
    }

    public boolean isPresenter() {
        return getBooleanProperty(FIELD_IS_PRESENTER);
    }

    /**
     * if this user is in VoIP
     *
     * @return true if this user is in VoIP, else false
     */
    public boolean isInVoipChannel() {
        // With a local status, another participant who is in a telephony session is not in VoIP;
        // otherwise membership means the status is not None. Without a local status, other
        // participants use the server's VoIP flag, while the current user is reported as not in
        // VoIP.
        if (audioComponentStatus != null) {
            Log.d(TAG, "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyself());
            if (!isMyself() && isInTelephonySession()) {
                return false;
            }
            return audioComponentStatus != VideoState.None;
        } else if (!isMyself()) {
            boolean isInVoip = getBooleanProperty(FIELD_IS_IN_VOIP);
            Log.i(TAG, "isInVoipChannel is_in_voip_session: " + isInVoip);
            return isInVoip;
        }
        Log.i(TAG, "isInVoipChannel: false");
        return false;
    }

    /**
     * Alias of isInVoipChannel, with the same local-status rules.
     */
    public boolean isVoipJoined() {
        return isInVoipChannel();
    }

    /**
     * if this user is in Telephony
     *
     */
    public boolean isInTelephonySession() {
        return getBooleanProperty(FIELD_IS_IN_TELEPHONY);
    }

    public boolean isTelephonyJoined() {
        return isInTelephonySession();
    }

    /**
     * if this user is in Video Session
     *
     */
    public boolean isInVideoSession() {
        return getBooleanProperty(FIELD_IS_IN_VIDEO);
    }

    /**
     * Get ssrc of this roster
     *
     * @return ssrc
     */
    public long getSsrc() {
        return getLongProperty(FIELD_SSRC);
    }

    public Team getTeam() {
        // Rebuilt only when the stored id differs from the cached team's id, so repeated calls
        // return the same instance.
        String teamId = super.getStringProperty(FIELD_TEAM);
        if (StringUtils.isEmpty(teamId)) {
            team = null;
        } else if (team == null || !teamId.equals(team.getId())) {
            team = new Team();
            team.setId(teamId);
            // The team's object id is the client's user id, not this roster's object id.
            team.setObjectId(client.getUserId());
        }
        return team;
    }

    /**
     * Returns the time zone of this roster.
     *
     * @return the time zone of this roster
     */
    public String getTimeZone() {
        return getStringProperty(FIELD_TIME_ZONE);
    }

    public UpdateType getUpdateType() {
        int value = getIntProperty(FIELD_UPDATE_TYPES);

        // Bits are checked from lowest to highest and the first set bit wins. Value 6 (binary 110)
        // has bit 1 clear and bit 2 set, so it returns Telephony; a value with only higher bits
        // set, such as 16, returns None.
        if (value == 0) {
            return UpdateType.None;
        } else if ((value & 1) == 1) {
            return UpdateType.Voip;
        } else if ((value & 2) == 2) {
            return UpdateType.Telephony;
        } else if ((value & 4) == 4) {
            return UpdateType.Video;
        } else if ((value & 8) == 8) {
            return UpdateType.Tag;
        }
        return UpdateType.None;
    }


    public WaitingRoomStatus getWaitingRoomStatus() {
        int result = super.getIntProperty(FIELD_WAITING_ROOM_STATUS);
        return WaitingRoomStatus.fromValue(result);
    }

    public boolean isTeam() {
        return getBooleanProperty(FIELD_IS_TEAM);
    }

    public boolean isBroadcast() {
        return getBooleanProperty(FIELD_IS_BROADCAST);
    }

    public boolean isPureTelephonyRoster() {
        return getBooleanProperty(FIELD_IS_PURE_TELEPHONY_ROSTER);
    }

    public boolean checkOnline() {
        return getBooleanProperty(FIELD_IS_ONLINE);
    }

    public boolean isNameEmpty() {
        return TextUtils.isEmpty(getRawName());
    }

    /**
     * True for Voip or Telephony as chosen by getUpdateType's lowest-bit rule, so a value of 5
     * counts as Voip, while 4 alone does not.
     */
    public boolean isVoipOrTelephonyUpdate() {
        UpdateType updateTypes = getUpdateType();
        return (updateTypes == UpdateType.Voip || updateTypes == UpdateType.Telephony);
    }

    /**
     * @hide
     *
     * Looks up the "id" property of a roster.
     */
    public static String lookupParticipantId(ApiClient client, final String objectId, final String gid) {
        // Any null argument returns null without asking the client; otherwise the "id" value
        // stored under the given object and gid is returned.
        if (client == null || objectId == null || gid == null) {
            return null;
        }

        final String lid = client.getStringValue(objectId, gid, "id");

        return lid;
    }

    /**
     * A participant is being called while the invitation waits for an answer.
     */
    public boolean isCalling() {
        return getInviteState() == InviteState.WAIT_FOR_RESPONSE;
    }

    public boolean isAnonymous() {
        return getBooleanProperty("is_anonymous");
    }

    /**
     * A video is pinned for everyone in the meet (the host's global pin), as this roster sees it.
     */
    public boolean isGlobalPinEnabled() {
        return getBooleanProperty("is_global_pin_enabled");
    }
}
