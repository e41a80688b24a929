/*
 * Builds a MeetRestrictions snapshot of tri-state meet feature values for the current meet.
 * getFeatures picks the source: outside a running meet it reads the SDK session controller through
 * loadFeaturesFromSession, and during a meet it reads participant values by key through getFlag
 * and compareFlag. Each int field holds 2 when nothing was found, and 0 or 1 otherwise.
 * getInstance lazily creates one shared loader, and reset drops it so the next getInstance call
 * builds a new loader with no cached features.
 */
package com.belrazo.binder.config;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

public class MeetConfigLoader {
    /**
     * Cached result that getFeatures creates on its first call during a running meet and then
     * overwrites on later calls.
     */
    private MeetRestrictions features;

    private static MeetConfigLoader instance;

    public static MeetConfigLoader getInstance() {
        if (instance == null) {
            instance = new MeetConfigLoader();
        }
        return instance;
    }

    /**
     * Only clears the static reference, so an instance already held elsewhere keeps its cached
     * features.
     */
    public void reset() {
        instance = null;
    }

    public MeetConfigLoader() {

    }

    /**
     * Builds a new object on every call. Fields stay at 2 when no controller is registered under
     * the current meet id and the name MeetSessionController, or when that controller has no
     * config. Here 0 means the session setting is on and 1 means it is off, so telephony off with
     * VoIP on still gives audioRestriction 0.
     */
    public MeetRestrictions loadFeaturesFromSession() {
        MeetRestrictions features = new MeetRestrictions();
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null && controller.getMeetSessionConfig() != null) {
            MeetSessionConfig meetSessionConfig = controller.getMeetSessionConfig();
            features.audioRestriction = meetSessionConfig.isTelephonyEnabled() || meetSessionConfig.isVoIPEnabled() ? 0 : 1;
            features.videoRestriction = meetSessionConfig.isVideoEnabled() ? 0 : 1;
            features.inviteRestriction = meetSessionConfig.isInviteParticipantEnabled() ? 0 : 1;
            features.autoJoinAudio = meetSessionConfig.isAutoJoinVoIPEnabled() ? 0 : 1;
            features.attendeeUnmuteRestriction = meetSessionConfig.isUnmuteByAttendeeEnabled() ? 0 : 1;
            features.attendeeMuteOnEntry = meetSessionConfig.isAttendeeJoinVoIPMutedEnabled() ? 0 : 1;
            features.hostUnmuteAll = meetSessionConfig.isUnmuteByHostEnabled() ? 0 : 1;
            features.presenterUnmuteAll = meetSessionConfig.isUnmuteByPresenterEnabled() ? 0 : 1;
        }
        return features;
    }

    /**
     * Compares against "0", so a stored "0" gives 0, "1" or any other non-empty text gives 1, and
     * a missing or empty value gives 2.
     */
    public int getFlag(String key) {
        return compareFlag(key, "0");
    }

    // Returns 2 when the value is not set, 0 when it equals the expected value, 1 otherwise.
    public int compareFlag(String key, String expectedValue) {
        // Exact, case-sensitive match: with expectedValue "1", a value of "1" gives 0 and "true"
        // gives 1.
        String value = LiveMeetManager.getInstance().getParticipantValue(key, null);

        if (TextUtils.isEmpty(value)) {
            return 2;
        } else if (expectedValue.equals(value)) {
            return 0;
        } else {
            return 1;
        }
    }

    public MeetRestrictions getFeatures() {

        // Outside a running meet the cached field is neither read nor updated, and callers get a
        // fresh session-based object.
        if (!LiveMeetManager.getInstance().isMeetInProgress()) {
            return loadFeaturesFromSession();
        }

        if (features == null) {
            features = new MeetRestrictions();
        }

        // Each call rewrites these fields on the same object, so a reference returned earlier sees
        // the new values. This class never assigns recordingMode or contactsMode, so they keep 2.
        features.audioRestriction = getFlag("MEET_WITHOUT_AUDIO");
        features.videoRestriction = getFlag("MEET_WITHOUT_VIDEO");
        features.sharingRestriction = getFlag("MEET_WITHOUT_SHARING");
        features.shareFileRestriction = getFlag("MEET_WITHOUT_SHARE_FILE");
        features.inviteRestriction = getFlag("MEET_WITHOUT_INVITE");
        features.attendeeAnnotateRestriction = getFlag("MEET_ATTENDEE_WITHOUT_ANNOTATE");
        features.attendeeInviteRestriction = getFlag("MEET_ATTENDEE_WITHOUT_INVITE");
        // For these keys the stored value is compared with "1", so 0 here means the value was "1".
        features.participantListRestriction = compareFlag("MEET_WITHOUT_PARTICIPANT", "1");

        features.autoJoinAudio = compareFlag("MEET_AUTO_JOIN_AUDIO", "1");

        features.attendeeUnmuteRestriction = getFlag("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");
        features.attendeeMuteOnEntry = compareFlag("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");
        features.attendeeVideoRestriction = getFlag("MEET_ATTENDEE_WITHOUT_VIDEO");

        features.hostUnmuteAll = compareFlag("MEET_HOST_ENABLE_UNMUTE_ALL", "1");
        features.presenterUnmuteAll = compareFlag("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");

        return features;
    }

    /**
     * Each field is tri-state: 2 means unset, and what 0 or 1 mean depends on which loader method
     * filled it.
     */
    public static class MeetRestrictions {

        public int audioRestriction;
        public int videoRestriction;
        public int sharingRestriction;
        public int shareFileRestriction;
        public int inviteRestriction;
        public int attendeeInviteRestriction;
        public int attendeeAnnotateRestriction;
        public int participantListRestriction;

        public int autoJoinAudio;
        public int attendeeMuteOnEntry;
        public int attendeeUnmuteRestriction;
        public int attendeeVideoRestriction;
        public int hostUnmuteAll;
        public int presenterUnmuteAll;
        public int recordingMode;
        public int contactsMode;

        public MeetRestrictions() {
            this.audioRestriction = 2;
            this.videoRestriction = 2;
            this.sharingRestriction = 2;
            this.shareFileRestriction = 2;
            this.inviteRestriction = 2;
            this.attendeeInviteRestriction = 2;
            this.attendeeAnnotateRestriction = 2;
            this.participantListRestriction = 2;
            this.autoJoinAudio = 2;
            this.attendeeMuteOnEntry = 2;
            this.attendeeUnmuteRestriction = 2;
            this.attendeeVideoRestriction = 2;
            this.hostUnmuteAll = 2;
            this.presenterUnmuteAll = 2;
            this.recordingMode = 2;
            this.contactsMode = 2;
        }
    }
}
