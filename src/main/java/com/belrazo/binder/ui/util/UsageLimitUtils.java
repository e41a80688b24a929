/*
 * Reads numeric caps and boolean flags from UserCapInteractorImpl, always through getScopedCap.
 * The plain getters ask scope 1 and the Global ones scope 0. The check methods use these caps to
 * decide whether files, boards, meets and feed history go over their limits, and return true when
 * a limit is hit. A hit is reported through alert dialogs, EventBus ActionPayload events, an error
 * listener, or the MeetEventListener held by BinderSettings, which may be null and is tested
 * before use. A cap of 0 turns every check off.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.ExtendedLimitListener;
import com.belrazo.binder.config.MeetEventListener;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.EventListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UsageLimitUtils {
    public static long getSessionUsersMax() {
        // 9999 is the only non-zero cap default here; the other caps default to 0 and the flags to
        // true.
        return getCap("session_users_max", 9999);
    }

    public static long getSessionUsersMaxGlobal() {
        return getScopedCap(0, "session_users_max", 9999);
    }

    private static long getScopedCap(int scope, String name, long defvalue) {
        return UserCapInteractorImpl.getInstance().getCap(scope, name, defvalue);
    }

    private static long getCap(String name, long defvalue) {
        return getScopedCap(1, name, defvalue);
    }

    /**
     * Flags are stored as numbers: the default is passed as 1 or 0, and any non-zero result reads
     * as true.
     */
    private static boolean getScopedFlag(int scope, String name, boolean defvalue) {
        long v = getScopedCap(scope, name, defvalue ? 1 : 0);
        return v != 0;
    }

    private static boolean getFlag(String name, boolean defvalue) {
        return getScopedFlag(1, name, defvalue);
    }

    public static long getUserCloudMax() {
        return getCap("user_cloud_max", 0);
    }

    /**
     * On code 413 or 120 the board user maximum itself is passed as the count, so
     * checkBoardUsersLimit fires its callback whenever that maximum is above 0. The code counts as
     * handled either way.
     */
    public static boolean handleErrorCode(int errorCode) {
        if (errorCode == 413
                || errorCode == 120) {
            long userMax = getBoardUsersMax();
            checkBoardUsersLimit(userMax);
            return true;
        }
        return false;
    }

    /**
     * count > userMax - 1 is the same as count >= userMax: with a maximum of 10, a count of 10 is
     * over the limit and 9 is not.
     */
    public static boolean checkBoardUsersLimit(long count) {
        long userMax = getBoardUsersMax();
        if (userMax > 0 && count > userMax - 1) {
            if (BinderSettings.getNetworkState() != null) {
                BinderSettings.getNetworkState().onMeetEnded();
            }
            return true;
        }
        return false;
    }

    /**
     * A null feed counts as over the limit without notifying anyone. A feed older than the history
     * start time notifies the error listener and the network-state listener with the history
     * maximum; a start time of 0 lets every feed through.
     */
    public static boolean checkFeedHistoryLimit(Feed feed, EventListener<Long> errorListener) {
        if (feed == null) {
            return true;
        }
        long historyMax = getBoardHistoryMax();
        if (getHistoryStartTime() != 0 && feed.getTimestamp() < getHistoryStartTime()) {
            if (errorListener != null) {
                errorListener.onEvent(historyMax);
            }
            if (BinderSettings.getNetworkState() != null) {
                BinderSettings.getNetworkState().onParticipantMuted(historyMax);
            }

            return true;
        }
        return false;
    }

    /**
     * Non-positive sizes always pass. The per-upload body size is checked before the cloud
     * maximum, so a file that breaks both gets only the too-large alert and event 190. Example:
     * body max 100, cloud max 50 and size 80 pass the first test but fail the second, showing the
     * upload-limit alert and posting 191.
     */
    public static boolean checkFileSizeLimit(long size) {
        if (size <= 0) return false;
        long maxSize = getClientMaxBodySize();
        long totalSize = getUserCloudMax();
        if (maxSize > 0 && size > maxSize) {
            BinderAppManager.getInstance().showFileTooLargeAlert(maxSize);
            ActionPayload event = new ActionPayload(190);
            EventBus.getDefault().post(event);
            return true;
        } else if (totalSize > 0 && size > totalSize) {
            BinderAppManager.getInstance().showUploadLimitAlert(totalSize);
            ActionPayload event2 = new ActionPayload(191);
            EventBus.getDefault().post(event2);
            return true;
        }
        return false;
    }

    public static boolean checkFileInfoLimit(FileInfo info) {
        if (info == null) return false;
        return checkFileSizeLimit(info.getSize());
    }

    /**
     * An empty path passes; otherwise the size is read from disk through FileUtils2.
     */
    public static boolean checkFilePathLimit(String path) {
        if (IdUtils.isEmpty(path)) return false;
        long size = FileUtils2.getFileSize(path);
        return checkFileSizeLimit(size);
    }

    /**
     * Each path is first checked alone, and the first one over a limit ends the loop with its
     * alert already shown. The sum is then compared with >=, unlike the single-file >, and posts
     * event 191 with no alert. Example: with a cloud max of 100, files of 60 and 40 each pass, but
     * their total of 100 fails.
     */
    public static boolean checkFilePathsLimit(List<String> paths) {
        if (paths == null) return false;
        long totalSize = 0;
        for(String path : paths) {
            if (checkFilePathLimit(path)) {
                return true;
            }
            totalSize += FileUtils2.getFileSize(path);
        }
        // total limit.
        if (getUserCloudMax() != 0 && totalSize >= getUserCloudMax()) {
            ActionPayload event2 = new ActionPayload(191);
            EventBus.getDefault().post(event2);
            return true;
        }
        return false;
    }

    /**
     * Same two-stage check as checkFilePathsLimit, using each FileInfo's reported size.
     */
    public static boolean checkFileInfosLimit(List<FileInfo> infos) {
        if (infos == null) return false;
        long totalSize = 0;
        for(FileInfo info : infos) {
            if (checkFileInfoLimit(info)) {
                return true;
            }
            totalSize += info.getSize();
        }
        // total limit.
        if (getUserCloudMax() != 0 && totalSize >= getUserCloudMax()) {
            ActionPayload event2 = new ActionPayload(191);
            EventBus.getDefault().post(event2);
            return true;
        }
        return false;
    }

    /**
     * On 413 or 130 a host checks against the scope-1 session maximum through checkMeetUsersLimit;
     * anyone else uses the scope-0 maximum through checkParticipantLimit. The maximum is passed as
     * the session count, so the check fires whenever it is above 0, and both callees look up their
     * own maximum again.
     */
    public static boolean handleMeetUploadError(String partId, int errorCode) {

        if (errorCode == 413
                || errorCode == 130) {
            long userMax = getSessionUsersMax();
            if (!LiveMeetManager.getInstance().isHost()) {
                userMax = getSessionUsersMaxGlobal();
            }
            if(LiveMeetManager.getInstance().isHost())
                checkMeetUsersLimit(true, userMax);
            else
                checkParticipantLimit(partId, userMax);
            return true;
        }
        return false;
    }
    /**
     * The scope-0 maximum is chosen only for a non-host while a meet is in progress.
     * checkMeetUsersLimit then picks its own maximum again from whether a meet is in progress.
     */
    public static boolean handleMeetError(int errorCode) {

        if (errorCode == 413
                || errorCode == 130) {
            long userMax = getSessionUsersMax();
            if (LiveMeetManager.isMeetInProgress() &&
                    !LiveMeetManager.getInstance().isHost()) {
                userMax = UsageLimitUtils.getSessionUsersMaxGlobal();
            }
            checkMeetUsersLimit(true, userMax);
            return true;
        }
        return false;
    }

    /**
     * Only a listener that is an ExtendedLimitListener hears about the overrun, but the result is
     * true whenever the duration exceeds a positive maximum.
     */
    public static boolean checkMeetDurationLimit(long duration) {
        long meetDurationMax = getMeetDurationMax();
        if (meetDurationMax > 0 && duration > meetDurationMax) {
            if (BinderSettings.getNetworkState() != null) {
                MeetEventListener listener = BinderSettings.getNetworkState();
                if (listener instanceof ExtendedLimitListener) {
                    ((ExtendedLimitListener) listener).onMeetDurationExceeded(meetDurationMax);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Always compares with the scope-0 maximum; the boolean only decides whether the listener is
     * told. Example: a maximum of 5 and a sessionNumber of 5 return true and pass 4 to
     * onParticipantLeft.
     */
    public static boolean checkSessionUsersLimit(boolean errorListener, long sessionNumber) {
        long userMax = getSessionUsersMaxGlobal();
        if (userMax > 0 && sessionNumber > userMax - 1) {
            if (errorListener && BinderSettings.getNetworkState() != null) {
                BinderSettings.getNetworkState().onParticipantLeft(userMax - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the scope-1 maximum unless a meet is in progress, then the scope-0 one; as in
     * checkSessionUsersLimit, the listener gets userMax - 1.
     */
    public static boolean checkMeetUsersLimit(boolean isListener, long sessionNumber) {
        long userMax = getSessionUsersMax();
        if(LiveMeetManager.isMeetInProgress())
            userMax = getSessionUsersMaxGlobal();
        if (userMax > 0 && sessionNumber > userMax - 1) {
            if (isListener && BinderSettings.getNetworkState() != null) {
                BinderSettings.getNetworkState().onParticipantLeft(userMax - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Same test as the other session checks, but the listener gets userMax itself, not userMax -
     * 1. A host is reported through onParticipantLeft. A non-host is reported through
     * onParticipantLimitExceeded with the participant id when the listener supports it, and
     * through onParticipantLeft otherwise.
     */
    public static boolean checkParticipantLimit(String participantId, long sessionNumber) {
        long userMax = getSessionUsersMax();
        if (!LiveMeetManager.getInstance().isHost()) {
            userMax = getSessionUsersMaxGlobal();
        }
        if (userMax > 0 && sessionNumber > userMax - 1) {
            MeetEventListener listener = BinderSettings.getNetworkState();
            if (listener != null) {
                if (LiveMeetManager.getInstance().isHost()) {
                    listener.onParticipantLeft(userMax);
                } else if (listener instanceof ExtendedLimitListener) {
                    ((ExtendedLimitListener) listener).onParticipantLimitExceeded(participantId, userMax);
                } else {
                    listener.onParticipantLeft(userMax);
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isMeetRecordingAllowed() {
        return getFlag("allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowed() {
        return getFlag("allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowed() {
        return getFlag("allow_meet_voip", true);
    }

    /**
     * Start = max(now, binder updated time) - history max, or 0 when no max is set or the
     * reference time is below it. The max is in seconds (as ChatFeedAdapter reads it): reference
     * 10000000 ms and max 3000 s give 7000000 ms.
     */
    public static long getHistoryStartTime() {
        long now = System.currentTimeMillis();
        UserBinder binder = BinderAppManager.getInstance().getBinderModel();
        if (binder != null) {
            long updatedTime = binder.getUpdatedTime();
            if (now <= updatedTime) {
                now = updatedTime;
            }
        }
        long historyStart = 0;
        long historyMax = getBoardHistoryMax();
        if (historyMax != 0 && now >= historyMax * 1000) {
            historyStart = now - historyMax * 1000;
        }
        return historyStart;
    }

    // Capabilities
    public static long getBoardUsersMax() {
        return getCap("board_users_max", 0);
    }

    public static long getClientMaxBodySize() {
        return getCap("client_max_body_size", 0);
    }

    public static long getMeetDurationMax() {
        return getCap("meet_duration_max", 0);
    }

    public static boolean isMeetRecordingAllowedGlobal() {
        return getScopedFlag(0,"allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowedGlobal() {
        return getScopedFlag(0,"allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowedGlobal() {
        return getScopedFlag(0,"allow_meet_voip", true);
    }

    public static long getMeetDurationMaxGlobal() {
        return getScopedCap(0, "meet_duration_max", 0);
    }

    public static long getBoardHistoryMax() {
        // getHistoryStartTime reads this value as seconds, and checkFeedHistoryLimit passes it
        // unchanged to its listeners.
        return getCap("board_history_max", 0);
    }
}
