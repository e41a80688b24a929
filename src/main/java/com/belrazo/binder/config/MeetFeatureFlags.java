/*
 * Answers yes/no questions about which meet features are available. Each answer combines app-wide
 * AppSettings, the meet's feature values from MeetConfigLoader, the settings held by
 * MeetSettingsHolder, group and usage limits, and, when a session controller is registered under
 * the current meet id, that live session's own config. Most checks AND these sources together, so
 * any one source can switch a feature off. Many use a restriction code: 2 or 0 pass the other
 * conditions through, and any other value forces false. Several checks build on others: camera and
 * auto-start video need isVideoAllowed, VoIP auto-join needs isVoipEnabled, auto-record needs
 * isRecordingAllowedNow, and isMeetIdAllowed and isAttendeeShareAllowed both need isInviteAllowed.
 */
package com.belrazo.binder.config;

import android.databinding.ObservableField;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.data.ChatPermissions;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

public class MeetFeatureFlags {

    private static final String TAG = "MeetFeatureFlags";
    /**
     * Created on the first getMeetData call and reused after that.
     */
    private static ChatPermissions meetData;
    /**
     * False until setReady(true) is called. isReady reports it.
     */
    private static boolean ready;
    /**
     * Starts true and is returned as-is by isMeetEnabled.
     */
    private static boolean enabledFlag = true;
    /**
     * A bindable toggle, true by default. isUserPresenceEnabled also requires the group's presence
     * setting.
     */
    public static ObservableField<Boolean> userPresence = new ObservableField<>(true);
    /**
     * A bindable toggle, false by default. isShowOooOnly unboxes it, so setting it to null makes
     * that call throw NullPointerException.
     */
    public static ObservableField<Boolean> showOooOnly = new ObservableField<>(false);

    private static boolean defaultOn = true;

    /**
     * The starting value for isDownloadAllowed. A user who is neither owner nor external gets
     * exactly this value.
     */
    private static boolean enableTag = true;

    /**
     * Starts from the app-wide video setting. When a live session controller exists, its video
     * setting is ANDed in. videoRestriction is then applied: enable true with mode 1 gives false,
     * with mode 0 or 2 gives true.
     */
    public static boolean isVideoAllowed() {
        boolean enable = AppSettings.getInstance().isVideoEnabled();
        int mode = MeetConfigLoader.getInstance().getFeatures().videoRestriction;
        // The lookup returns null when no session controller is registered for the current meet
        // id. The per-session config is then skipped, not treated as off.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            enable = enable && controller.getMeetSessionConfig().isVideoEnabled();
        }
        if (mode == 2) {
            return enable;
        }
        return enable && mode == 0;
    }

    /**
     * Check if camera can be activated.
     */
    public static boolean isCameraActivatable() {
        // A camera can never be activated when video itself is not allowed.
        if (!isVideoAllowed()) {
            return false;
        }
        // Only attendeeVideoRestriction 1 blocks. Any other value, including 2, allows.
        boolean allowed = MeetConfigLoader.getInstance().getFeatures().attendeeVideoRestriction != 1;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            allowed = allowed && controller.getMeetSessionConfig().isActivateCameraByAttendeeEnabled();
        }
        return allowed;
    }

    /**
     * Without a live session controller this allows adding files.
     */
    public static boolean isAddFileAllowed() {
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        return controller == null ? true :  controller.getMeetSessionConfig().isAddFileEnabled();
    }

    /**
     * Needs recording to be allowed now and a live session controller. With no controller it
     * returns false, whatever the other settings are.
     */
    public static boolean isAutoRecordAllowed() {
        if (!isRecordingAllowedNow()) {
            return false;
        }
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            return controller.getMeetSessionConfig().isAutoRecordingEnabled();
        }
        return false;
    }

    /**
     * The owner check comes first. A user who is both owner and external is judged only by the
     * internal-user flag.
     */
    public static boolean isDownloadAllowed() {
        boolean allowed = enableTag;
        if (SessionManager.getInstance().getCurrentUser().isOwner()) {
            allowed &= FeatureFlags.getInstance().isEnabled(R.bool.enable_download_for_internal_user);
        } else if (SessionManager.getInstance().getCurrentUser().isExternal()) {
            allowed &= FeatureFlags.getInstance().isEnabled(R.bool.enable_download_for_client_user);
        }
        return allowed;
    }

    public static boolean isMeetEnabled() {
        return enabledFlag;
    }

    public static boolean isShowOooOnly() {
        // Unboxes the observable, so it throws if the field was set to null.
        boolean res = showOooOnly.get();
        Log.d(TAG, "isShowOOOOnly: {}", res);
        return res;
    }

    public static boolean isUserPresenceEnabled() {
        // Both the group's presence status setting and the local toggle must be on.
        boolean res = CoreSdk.getInstance().getGroupManager().getGroup().isPresenceStatusEnabled() && userPresence.get();
        Log.d(TAG, "isUserPresenceEnabled: {}", res);
        return res;
    }

    public static boolean isDefaultOn() {
        return defaultOn;
    }

    public static boolean isAttendeeMuteAllowed() {
        // Only attendeeMuteOnEntry 0 allows. Unlike the 0/2 restriction codes, 2 counts as not
        // allowed here.
        boolean allowed = MeetConfigLoader.getInstance().getFeatures().attendeeMuteOnEntry == 0;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            allowed = allowed && controller.getMeetSessionConfig().isAttendeeJoinVoIPMutedEnabled();
        }
        return allowed;
    }

    public static void setReady(boolean flag) {
        ready = flag;
    }

    /**
     * Internal users and client users each have their own feature flag that can veto adding files.
     * After that, the conversation permissions decide.
     */
    public static boolean canAddFile() {
        if (SessionManager.getInstance().getCurrentUser().isOwner() && !FeatureFlags.getInstance().isEnabled(R.bool.enable_add_file_for_internal_user)) {
            Log.d(TAG, "canAddFile: enable_add_file_for_internal_user is false!");
            return false;
        }
        if (SessionManager.getInstance().getCurrentUser().isExternal() && !FeatureFlags.getInstance().isEnabled(R.bool.enable_add_file_for_client_user)) {
            Log.d(TAG, "canAddFile: enable_add_file_for_client_user is false!");
            return false;
        }
        // No conversation permissions object counts as permitted.
        boolean fileAttachEnabled = CoreSdk.getInstance().getConversationPermissions() == null || CoreSdk.getInstance().getConversationPermissions().canAddFile();
        return fileAttachEnabled;
    }

    /**
     * Never returns null. The first call creates an empty ChatPermissions that later calls share.
     */
    public static ChatPermissions getMeetData() {
        if (meetData == null) {
            meetData = new ChatPermissions();
        }
        return meetData;
    }

    /**
     * The meet's recordingEnabled setting, gated by recordingMode: 0 or 2 pass it through, and any
     * other value gives false.
     */
    public static boolean isRecordAllowed() {
        int mode = MeetConfigLoader.getInstance().getFeatures().recordingMode;
        boolean enable = MeetSettingsHolder.getInstance().getSettings().meetRecordingEnabled;
        if (mode == 2) {
            return enable;
        }
        return enable && mode == 0;
    }

    /**
     * Auto-join needs VoIP to be enabled, the app not to have auto-join disabled, and, when a
     * session controller exists, the session's auto-join setting. autoJoinAudio is then applied as
     * a 0/2 restriction code.
     */
    public static boolean isVoipAutoJoinAllowed() {
        if (!isVoipEnabled()) {
            return false;
        }
        boolean auto = !AppSettings.getInstance().isAutoJoinVoipDisabled();
        int mode = MeetConfigLoader.getInstance().getFeatures().autoJoinAudio;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            auto = auto && controller.getMeetSessionConfig().isAutoJoinVoIPEnabled();
        }
        if (mode == 2) {
            return auto;
        }
        return auto && mode == 0;
    }

    public static boolean isKioskMode() {
        return false;
    }

    public static boolean isGuestMode() {
        return false;
    }

    /**
     * Gives the same answer as isFileUploadAllowed.
     */
    public static boolean isCallAllowed() {
        if (!isFileUploadAllowed()) {
            return false;
        }
        return true;
    }

    public static boolean isAutoStartVideoAllowed() {
        // Needs video to be allowed and a live session controller. Without a controller auto-start
        // stays off.
        if (!isVideoAllowed()) {
            return false;
        }
        boolean allowed = false;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            allowed = controller.getMeetSessionConfig().isAutoStartVideoEnabled();
        }
        return allowed;
    }

    public static boolean isClipScreenAllowed() {
        // Without a live session controller, clipping the screen is allowed.
        boolean clipallowed = true;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
           clipallowed = controller.getMeetSessionConfig().isClipMeetScreenEnabled();
        }
        return clipallowed;
    }

    /**
     * Gives the same answer as isDownloadAllowed.
     */
    public static boolean isDownloadAllowedNow() {
        return isDownloadAllowed();
    }

    public static boolean isAttendeeShareAllowed() {
        // Needs invites to be allowed in general and the meet's inviteForAttendee setting, gated
        // by attendeeInviteRestriction as a 0/2 code.
        int mode = MeetConfigLoader.getInstance().getFeatures().attendeeInviteRestriction;
        if (mode == 2) {
            return isInviteAllowed() && MeetSettingsHolder.getInstance().getSettings().inviteForAttendee;
        }
        return isInviteAllowed() && MeetSettingsHolder.getInstance().getSettings().inviteForAttendee && mode == 0;
    }

    public static boolean isInviteAllowed() {
        // The session's invite setting (true when there is no controller), gated by
        // inviteRestriction. For example, with no controller and mode 1 it returns false.
        int mode = MeetConfigLoader.getInstance().getFeatures().inviteRestriction;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        boolean allowed = true;
        if(controller != null){
            allowed = controller.getMeetSessionConfig().isInviteParticipantEnabled();
        }
        if (mode == 2) {
            return allowed;
        }
        return allowed && mode == 0;
    }

    public static boolean isMeetIdAllowed() {
        // The meet id may be shown only if invites are allowed, the meet link is enabled, and the
        // meet settings do not hide the id.
        boolean allowed = isInviteAllowed() && isMeetLinkEnabled2() && !MeetSettingsHolder.getInstance().getSettings().hideMeetID;
        return allowed;
    }

    public static boolean isMeetIdEnabled() {
        // Without a live session controller this defaults to true.
        boolean enable = true;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            enable = controller.getMeetSessionConfig().isMeetIDEnabled();
        }
        return enable;
    }

    public static boolean isMeetLinkEnabled2() {
        // When a session controller exists, its meet-link setting fully replaces the
        // meetLinkEnabled value in MeetSettingsHolder.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            return controller.getMeetSessionConfig().isMeetLinkEnabled();
        }
        return MeetSettingsHolder.getInstance().getSettings().meetLinkEnabled;
    }

    /**
     * The group must allow recording meetings. Then the usage limit applies, the global usage
     * limit only while a meet is in progress, and finally the live session's recording setting
     * when there is a controller.
     */
    public static boolean isRecordingAllowedNow() {
        boolean enable = CoreSdk.getInstance().getGroupManager().getGroup().isRecordingMeetingsEnabled();
        if (!enable) {
            return false;
        }
        boolean allowed = UsageLimitUtils.isMeetRecordingAllowed();
        if(LiveMeetManager.isMeetInProgress()){
            allowed = allowed && UsageLimitUtils.isMeetRecordingAllowedGlobal();
        }
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            allowed = allowed && controller.getMeetSessionConfig().isRecordingEnabled();
        }
        return allowed;
    }

    public static boolean isTelephonyAllowed() {
        return AppSettings.getInstance().isTelephonyEnabled();
    }

    /**
     * The meet's shareScreenEnabled setting, gated by sharingRestriction: 0 or 2 pass it through,
     * and any other value gives false.
     */
    public static boolean isScreenSharingAllowed() {
        int mode = MeetConfigLoader.getInstance().getFeatures().sharingRestriction;
        boolean disabled = !MeetSettingsHolder.getInstance().getSettings().shareScreenEnabled;
        if (mode == 2) {
            return !disabled;
        }
        return mode == 0 && !disabled;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isContactsAllowed() {
        // Needs document sharing in the meet settings and isAddFileAllowed, gated by contactsMode
        // as a 0/2 code.
        int mode = MeetConfigLoader.getInstance().getFeatures().contactsMode;
        if (mode == 2) {
            return MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled && isAddFileAllowed();
        }
        return mode == 0 && MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled && isAddFileAllowed();
    }

    public static boolean isFileUploadAllowed() {
        // Needs the app-wide upload setting and document sharing in the meet settings, gated by
        // shareFileRestriction as a 0/2 code.
        boolean enable = AppSettings.getInstance().isFileUploadEnabled();
        int mode = MeetConfigLoader.getInstance().getFeatures().shareFileRestriction;
        if (mode == 2) {
            return enable && MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled;
        }
        return enable && mode == 0 && MeetSettingsHolder.getInstance().getSettings().shareDocumentEnabled;
    }

    public static boolean isTelephonyEnabled2() {
        // When the disable_telephony feature flag is on, telephony is off before any other source
        // is read.
        if (FeatureFlags.getInstance().isEnabled(R.bool.disable_telephony)) {
            return false;
        }

        boolean enable = AppSettings.getInstance().isTelephonyEnabled();
        // audioRestriction is the same code isVoipEnabled uses, so one value gates both telephony
        // and VoIP.
        int mode = MeetConfigLoader.getInstance().getFeatures().audioRestriction;
        boolean allowed = UsageLimitUtils.isMeetTelephonyAllowed();
        // The global usage limit is checked only while a meet is in progress.
        if(LiveMeetManager.isMeetInProgress()){
            allowed = allowed && UsageLimitUtils.isMeetTelephonyAllowedGlobal();
        }
        boolean hasTelephony =  allowed && enable;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            hasTelephony = hasTelephony && controller.getMeetSessionConfig().isTelephonyEnabled();
        }
        Log.i(TAG, "hasTelephony bizPkg = " + allowed + " branding = " + enable + " tagSetting = " + mode + " result = " + hasTelephony);
        // With mode 2 or 0 the result is hasTelephony. With any other mode it is false.
        if (mode == 2) {
            return hasTelephony;
        }
        return hasTelephony && allowed && enable && mode == 0;
    }

    public static boolean isWebOnly() {
        return false;
    }

    public static boolean isReadOnly() {
        return false;
    }

    public static boolean isUnmuteAllowed() {
        // Only attendeeUnmuteRestriction 1 blocks. The session's unmute-by-attendee setting is
        // ANDed in when a controller exists.
        boolean allowed = MeetConfigLoader.getInstance().getFeatures().attendeeUnmuteRestriction != 1;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            allowed = allowed && controller.getMeetSessionConfig().isUnmuteByAttendeeEnabled();
        }
        return allowed;
    }

    public static boolean isVoipEnabled() {
        // The app-wide VoIP setting AND the usage limit (plus the global limit while a meet is in
        // progress) AND, when there is a controller, the session's VoIP setting. audioRestriction
        // is then applied as a 0/2 code.
        boolean enable = AppSettings.getInstance().isVoipEnabled();
        int mode = MeetConfigLoader.getInstance().getFeatures().audioRestriction;
        boolean allowed = UsageLimitUtils.isMeetVoipAllowed();
        if(LiveMeetManager.isMeetInProgress()){
            allowed = allowed && UsageLimitUtils.isMeetVoipAllowedGlobal();
        }
        boolean hasVoip = allowed && enable;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controller != null){
            hasVoip = hasVoip && controller.getMeetSessionConfig().isVoIPEnabled();
        }
        Log.i(TAG, "hasVOIP bizPkg = " + allowed + " branding = " + enable + " tagSetting = " + mode + " result = " + hasVoip);
        if (mode == 2) {
            return hasVoip;
        }
        return hasVoip && mode == 0;
    }

    /**
     * The meet asks to open the add-file flow on entry (the meet binder's tag MEET_AUTO_SHARE_DOC is "1");
     * false unless set.
     */
    public static boolean isAutoShareDoc() {
        return MeetConfigLoader.getInstance().compareFlag("MEET_AUTO_SHARE_DOC", "1") == 0;
    }

    /**
     * The meet asks to open a whiteboard on entry (the meet binder's tag MEET_AUTO_WHITEBOARD is "1"); false
     * unless set.
     */
    public static boolean isAutoWhiteboard() {
        return MeetConfigLoader.getInstance().compareFlag("MEET_AUTO_WHITEBOARD", "1") == 0;
    }

    /**
     * The participant list may be shown: true unless the meet binder's tag MEET_WITHOUT_PARTICIPANT is
     * "1" (which the loader reads as participantListRestriction 0).
     */
    public static boolean isParticipantsEnabled() {
        return MeetConfigLoader.getInstance().getFeatures().participantListRestriction != 0;
    }
}
