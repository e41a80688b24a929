package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;
import b.a.a.a.a.e_2;
import com.belrazo.binder.activity.MeetEventMessage;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.MeetConfigLoader;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.call.session.CallController;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.bluetooth.CoreSession;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.connection.ParticipantEntry;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.layout.LayoutManager;
import com.belrazo.meetsdk.presenter.BaseFilePresenter;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveMeetManager
        implements ForegroundTracker.ForegroundListener, SensorEventListener {
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    public interface JoinListener {
        void onJoinStatus(JoinStatus status);

        void onError5(int err_code, String err_msg);

        void onJoinCompleted(String meetId);
    }

    // meet session provider
    private MeetSessionCore meetSession;
    private ParticipantList chatSession;
    private MeetSessionListener activeSession;
    private CoreSession audioRouter;

    // data store
    private Map<String, List<String>> allowedOrgUsers = new HashMap<>();

    // audio/video manager
    private DeviceManager audioProvider;
    private VideoManager videoProvider;
    private LayoutManager layoutManager;
    private BaseFilePresenter filePresenter;

    private MeetingUi coBrowse;
    private ForegroundTracker commonUi;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private LiveSessionInteractor.SaveFilesListener meetActionListener;

    private VideoView videoView;
    private List<Tag> binderFiles;
    private Toast toast;

    private boolean backgrounded;

    private boolean cobrowseActive = false;

    private boolean connected;
    private boolean audioEnabled2;

    /**
     * Starts as Unspecified and is set back to it by cleanup.
     */
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    private HashMap<String, ParticipantEntry> participantAudio = new HashMap<>();
    private boolean callRetrying = false;

    private boolean audioStarted = false;
    private boolean audioEnabled;

    private MeetSettingsHolder.Settings audioHelper;

    private boolean ignoreEvents;
    private boolean sensorRegistered;
    private AudioCallController audioCallManager;

    // camera settings
    private CameraManager.CameraFacing cameraPosition;

    private boolean isReconnectingFlag = false;

    // used for make sure toast won't be shown frequently (in 10 seconds)
    private String currentMeetId = null;
    /**
     * Time in ms of the last toast shown; 0 after cleanup.
     */
    private long lastActionTime = 0;
    private long joinTime = 0;

    private void shareVideoFile2(String filePath, String fileName, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareVideoFile(), filePath={}, fileName={}", filePath, fileName);
        // The caller's callback runs before notifyMeetEvent517; on failure the error is only
        // forwarded and no event is posted. The other share methods below follow the same pattern.
        getFileShare().editMessage(filePath, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logInfo("LiveMeetManager", "shareVideoFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }

                notifyMeetEvent517();
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "shareVideoFile() onFailed, error={}", errors);
                if (callback != null) {
                    callback.onFailed(errors);
                }
            }
        });
    }

    private void shareWebNote2(String filePath, String fileName, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareWebNote(), filePath={}, fileName={}", filePath, fileName);
        getFileShare().renameItem(filePath, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logInfo("LiveMeetManager", "shareWebNote() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }

                notifyMeetEvent517();
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "shareWebNote() onFailed, error={}", errors);
                if (callback != null) {
                    callback.onFailed(errors);
                }
            }
        });
    }

    public static void checkReceivedCall(String meetId) {
        if (meetId == null)
            return;

        // Null meetId returns early, before the current meet id is read.
        String current = LiveMeetManager.getInstance().getMeetId();

        if (e_2.c(current, meetId))
            return;

        LiveMeetManager.getInstance().joinMeet(meetId, false, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                // The alert is shown only when both the binder and its host are known; errors are
                // only logged.
                if (userBinder == null)
                    return;

                User2 host = userBinder.getHost();
                if (host == null)
                    return;

                // show alert to tips he's in concurrent meet now.
                Log.i("LiveMeetManager", "checkReceivedCall: received normal call");
                MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                        BinderAppManager.getFormattedString(R.string.Concurrent_Meet_Tip, host.getName()), null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("LiveMeetManager", "retrieveMeetBinder: errorCode={}, message={}", errCode, errMsg);
            }
        });
    }

    /**
     * Co-browse errors reported by the UI are treated as a stop, passing the error on with the
     * stop event.
     */
    private final MeetingUi.UiCallback cobrowseCallback = new MeetingUi.UiCallback() {
        @Override
        public void onError(MeetError errors) {
            onCobrowseStopped(errors);
        }
    };

    private void leaveMeet3(final MeetCallback<Void> callback) {
        // When no meet is in progress this returns without calling the callback at all.
        if (!isMeetInProgress()) {
            Log.e("LiveMeetManager", "Leave meet failed, meet not in progress");
            return;
        }

        Log.i("LiveMeetManager", "Leave meet begin");
        logInfo("LiveMeetManager", "leaveMeet()");
        getMeetSession().quitSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // cleanup runs on both success and failure, and the caller gets onCompleted either
                // way, so callers cannot tell a failed quit from a clean one.
                cleanup();

                MeetEventBus.post(new MeetEventBus.ValueEvent(257));
                Log.i("LiveMeetManager", "Leave meet successfully!");
                logInfo("LiveMeetManager", "leaveMeet() onCompleted");

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "leaveMeet() onFailed, error={}", errors);
                cleanup();

                MeetEventBus.post(new MeetEventBus.ValueEvent(257));
                Log.i("LiveMeetManager", "Leave meet failed and error is " + errors);

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    private void shareWhiteBoard2(long width, long height, String fileName, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareWhiteBoard(), width={}, height={}, fileName={}", width, height, fileName);
        getFileShare().moveItem(width, height, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logInfo("LiveMeetManager", "shareWhiteBoard() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }

                notifyMeetEvent517();
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "shareWhiteBoard() onFailed, error={}", errors);
                if (callback != null) {
                    callback.onFailed(errors);
                }
            }
        });
    }

    private void shareFileUri(Uri uri, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareWithFile(), fileUri={}", uri);
        getFileShare().shareWithFileUri(uri, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logInfo("LiveMeetManager", "shareWithFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }

                notifyMeetEvent517();
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "shareWithFile() onFailed, error={}", errors);
                if (callback != null) {
                    callback.onFailed(errors);
                }
            }
        });
    }

    private void shareFilePath(String filePath, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareWithFile(), filePath={}", filePath);
        getFileShare().shareWithFilePath(filePath, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logInfo("LiveMeetManager", "shareWithFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }

                notifyMeetEvent517();
            }

            @Override
            public void onFailed(MeetError errors) {
                logFormatted("LiveMeetManager", "shareWithFile() onFailed, error={}", errors);
                if (callback != null) {
                    callback.onFailed(errors);
                }
            }
        });
    }

    private void checkToJoinOrLeaveVideo() {
        Log.d("LiveMeetManager", "checkToJoinOrLeaveVideo");
        if (isVideoEnabled()) {
            // The event is posted only when video is enabled and neither active nor joining, so
            // repeated checks do not post it twice.
            if (!isVideoActive() && !isVideoJoining()) { // not turned on, turn on it
                MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1030);
                event.entity = null;
                MeetEventBus.post(event);
            }
        } else {

            // With video disabled, the leave event is posted only if audioEnabled2 is false and
            // video is currently active. Otherwise nothing is posted.
            if (!isAudioEnabled2()) {
                Log.w("LiveMeetManager", "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
                if (isVideoActive()) { // if current I'm in video, turn off it
                    MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1031);
                    event.entity = null;
                    MeetEventBus.post(event);
                }
            } else {
                Log.w("LiveMeetManager", "checkToJoinOrLeaveVideo my video is started");
            }
        }
    }

    private void announceAudioState(final RosterParticipant participant) {
        // Toasts appear only when isRecording2() holds, never for myself, and only for updates
        // that touched VoIP or telephony state.
        if (!isRecording2()) {
            return;
        }

        if (participant == null || participant.isMyself()) {
            return;
        }

        if (!participant.isVoipOrTelephonyUpdate()) {
            return;
        }

        // Order matters: leaving both channels is checked first, then unmuted in both, and
        // anything else counts as muted. A participant muted on only one channel is therefore
        // reported as muted.
        if (!participant.isInVoipChannel() && !participant.isInTelephonySession()) {
            // participant left the audio session
            showToast(
                    BinderAppManager.getFormattedString(R.string._left_audio_session, ContactNameUtils.getFirstNameFallback(participant)));
        } else if (!participant.isVoipMuted() && !participant.isTelephonyMuted()) {
            // participant is unmuted
            showToast(BinderAppManager.getFormattedString(R.string._is_unmuted, ContactNameUtils.getFirstNameFallback(participant)));
        } else {
            // participant is muted
            showToast(BinderAppManager.getFormattedString(R.string._is_muted, ContactNameUtils.getFirstNameFallback(participant)));
        }
    }

    private void notifyPeerJoined(final RosterParticipant participant) {
        if (participant == null) {
            return;
        }

        if (!isRecording2() || participant.getInviteState() != RosterParticipant.InviteState.JOINED) {
            return;
        }

        String name = ContactNameUtils.getFirstNameFallback(participant);
        // A join is announced only for an online, non-team peer other than myself; the leave
        // message below does not require online.
        if (!participant.isMyself() && participant.checkOnline() && !participant.isTeam()) {
            UiUtils.showToast(BinderAppManager.getAppContext(), BinderAppManager.getFormattedString(R.string._joined_Meet, name));
        }
    }

    private void cleanup() {
        Log.i("LiveMeetManager", "cleanup");

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        joinTime = 0;

        lastActionTime = 0;
        currentMeetId = null;

        // The owner view is detached before the reference is dropped.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }

        audioCallManager = null;
        resetVideoOnFlag();
        resetAudioOnFlag();

        stopScreenShareService2();
        // stop meet service
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService2();
        }

        audioEnabled2 = false;
        ignoreEvents = false;

        audioHelper = null;
        binderFiles = null;

        // reset config loader
        MeetConfigLoader.getInstance().reset();

        participantAudio.clear();
        videoStatus = VideoStatus.VideoStatusUnspecified;

        audioStarted = false;
        callRetrying = false;

        chatSession = null;
        audioProvider = null;
        if (audioRouter != null) {
            audioRouter.destroy();
            audioRouter = null;
        }

        releaseWakeLock();

        videoProvider = null;
        layoutManager = null;
        filePresenter = null;
        backgrounded = false;
        // The camera is reset to Front, not null, so the next meet starts with the front camera.
        cameraPosition = CameraManager.CameraFacing.Front;
        meetSession = null;
        // commonUi must be non-null here, or cleanup throws before the remaining state is reset.
        commonUi.removeListener(this);
        activeSession = null;

        setLegacyFlag(false);

        resetRequestCounter();
        allowedOrgUsers.clear();

        // The lock is released only if held. A failure is logged, and the reference is always
        // dropped in finally so initWakeLock builds a new one next time.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
                Log.e("LiveMeetManager", "failed to release wake lock: e={}", th);
            } finally {
                wakeLock = null;
            }
        }
        powerManager = null;

        isReconnectingFlag = false;
        meetActionListener = null;
    }

    private void notifyPeerLeft(final RosterParticipant participant) {
        if (participant == null) {
            return;
        }

        if (!isRecording2() || participant.getInviteState() != RosterParticipant.InviteState.JOINED) {
            return;
        }

        String name = ContactNameUtils.getFirstNameFallback(participant);
        if (!participant.isMyself() && !participant.isTeam()) {
            UiUtils.showToast(BinderAppManager.getAppContext(), BinderAppManager.getFormattedString(R.string._left_Meet, name));
        }
    }

    private void setCobrowseSession(MeetingUi fileUi) {
        coBrowse = fileUi;

        MeetEventBus.post(new MeetEventBus.QuadEvent(528));
    }

    private void announceSpeakers(List<MeetingParticipant> participants) {
        if (participants == null || participants.size() == 0) {
            return;
        }

        StringBuffer buff = new StringBuffer();
        boolean more = false;
        List<String> speakers = new ArrayList<>(2);
        for (MeetingParticipant p : participants) {
            if (p == null) {
                continue;
            }

            if (p.isMyself()) {
                continue;
            }

            // At most two names are collected. Meeting a third non-self speaker sets more and
            // stops. For example, [me, A, B, C] gives A and B plus "...", and the plural string,
            // since two names were kept.
            if (speakers.size() == 2) {
                more = true;
                break;
            }

            // Every non-null entry that is not myself must be a RosterParticipant, or this cast
            // throws.
            speakers.add(((RosterParticipant) p).getName());
        }

        if (speakers.size() == 0) {
            return;
        }

        buff.append(e_2.f(speakers, ", "));
        if (more) {
            buff.append("..."); // ignore into string resources
        }

        String alert;
        // The singular or plural string depends only on how many names were kept, not on how many
        // people are speaking.
        if (speakers.size() == 1) {
            alert = BinderAppManager.getFormattedString(R.string._is_speaking, buff.toString());
        } else {
            alert = BinderAppManager.getFormattedString(R.string._are_speaking, buff.toString());
        }

        if (!e_2.d(alert)) {
            showToast(alert);
        }
    }

    private void onCobrowseStopped(MeetError err) {
        // The null guard makes repeated stop notifications harmless; only the first one posts the
        // event.
        if (coBrowse == null) {
            return;
        }

        coBrowse = null;

        MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(529);
        event.firstPayload = err;
        MeetEventBus.post(event);

        // The full-screen switch happens only after a co-browse this manager started successfully.
        if (cobrowseActive) {
            Log.i("LiveMeetManager", "cobrowseStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
            cobrowseActive = false;
        }
    }

    private void prepareAudioCall(ApiCallback<CallSession> callback) {
        // The controller is created lazily and reused for later calls until cleanup clears it.
        if (audioCallManager == null) {
            audioCallManager = new CallController();
        }

        // The callback is registered with CallSessionManager by its hash code; a null callback
        // registers nothing.
        if (callback != null) {
            CallSessionManager.getInstance().onCallStatus(callback.hashCode());
            Log.i("LiveMeetManager", "startAudioCall: callback hash={}", callback.hashCode());
        }
    }

    private void showToast(String msg) {
        // A toast whose view is still on screen blocks every new message, whatever its text; a
        // blocked message is dropped, not queued.
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            // showing, skip it
            Log.w("LiveMeetManager", "showToast: already showing!");
            return;
        }

        // ignore the same message for the Toast in 10 seconds
        if (msg != null && e_2.c(msg, currentMeetId)
                && (System.currentTimeMillis() - lastActionTime) < 10000) {
            Log.w("LiveMeetManager", "showToast: too short!");
            return;
        }

        lastActionTime = System.currentTimeMillis();
        currentMeetId = msg;
        toast = Toast.makeText(BinderAppManager.getAppContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void initWakeLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) BinderAppManager.getAppContext().getSystemService(Context.POWER_SERVICE);
        }

        if (wakeLock == null) {
            // The power manager and lock are created once and reused until cleanup clears them.
            // This only creates the lock; acquiring it happens elsewhere.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Belrazo:MXMeet");
        }
    }

    public void mutePeers2(List<MeetingParticipant> participants, MeetCallback<Void> listener) {
        logInfo("LiveMeetManager", "mutePeers()");
        // With no session the listener, if any, gets an error and peers are not touched.
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "mutePeers failed for session provider is null!");
            if (listener != null) {
                listener.onFailed(MeetErrors.create(259));
            }
            return;
        }

        getMeetSession().mutePeers(participants, listener);
    }

    public void startAudioCall(String binderId, User sender, AudioCallController.CallOptions options, final ApiCallback<CallSession> callback) {
        Log.i("LiveMeetManager", "startAudioCall");
        prepareAudioCall(callback);
        audioCallManager.startCall(null, sender, binderId, options, callback);
    }

    public void registerMeetActionListener() {
        if (meetActionListener != null) {
            return;
        }

        meetActionListener = new LiveSessionInteractor.SaveFilesListener() {
            @Override
            public void onSaveFiles(String meetId, LiveSessionInteractor.SaveFilesHandler saveFilesHandler) {
                boolean handled = false;
                // Files are handed off by posting an event only when there is something to save,
                // the feature flags are ready and the meet is connected. In that case
                // saveFilesHandler is not called here.
                if (LiveMeetManager.this.hasFilesToSave() && MeetFeatureFlags.isReady() && isMeetConnected()) {

                    // post an event so that the meet files get saved elsewhere
                    MeetEventMessage deleteEvent = MeetEventMessage.create(5001);
                    EventBus.getDefault().post(deleteEvent);

                    handled = true;
                }

                // When the event is not posted, the handler is told true right away, so the live
                // session is never left waiting.
                if (!handled && saveFilesHandler != null) {
                    saveFilesHandler.handle(true);
                }
            }
        };

        // The listener is attached only if a live session exists at this moment. The null check at
        // the top makes later calls return before reaching this point.
        if (getMeetSession() != null && getMeetSession().getLiveSession() != null) {
            getMeetSession().getLiveSession().setSaveFilesListener(meetActionListener);
        }
    }

    public void inviteFromVo(InviteesVO inviteesVO, String meetMessage, MeetCallback<Void> listener) {
        // inviteesVO must be non-null; its keyed ids are passed as the sso user mapping.
        this.inviteToMeet3(inviteesVO.getPhoneNumbers(), inviteesVO.getEmails(),
                inviteesVO.getUserIds(), inviteesVO.getUniqueIds(),
                inviteesVO.getTeamIds(), inviteesVO.getKeyedIds(), meetMessage, listener);
    }

    public void notifySaveMeetFiles(boolean result) {
        Log.i("LiveMeetManager", "notifySaveMeetFilesHandler: result={}", result);

        if (getMeetSession() != null) {
            LiveSessionInteractor liveInteractor = getMeetSession().getLiveSession();
            if (liveInteractor != null) {
                liveInteractor.notifySaveFilesResult(result);
            }
        }
    }

    public void startCoBrowse2(MeetingUi.MeetingConfig config, final MeetCallback<Void> callback) {
        // config is dereferenced here, before the session check, so it must be non-null.
        logInfo("LiveMeetManager", "startCoBrowse(" + config.name + ")");

        MeetSessionCore session = getMeetSession();
        if (session == null) {
            Log.i("LiveMeetManager", "start co-browse failed, not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

        // Only one co-browse runs at a time; a second start fails through the callback while
        // coBrowse is set.
        if (coBrowse != null) {
            Log.i("LiveMeetManager", "start co-browse failed, already in co-browse!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(2050));
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "start co-browse...");

            session.startCoBrowse(config, cobrowseCallback, new MeetCallback<MeetingUi>() {

                @Override
                public void onCompleted(MeetingUi fileUi) {
                    Log.d("LiveMeetManager", "start co-browse successfully!");
                    logInfo("LiveMeetManager", "startCoBrowse() onCompleted");
                    // cobrowseActive is set before the caller is told, and coBrowse is set after,
                    // so onCobrowseStopped only switches to full screen after a successful start.
                    cobrowseActive = true;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    setCobrowseSession(fileUi);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.i("LiveMeetManager", "start co-browse failed, error=" + error);
                    logFormatted("LiveMeetManager", "startCoBrowse() onFailed, error={}", error);

                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });

        } catch (Exception e) {
            // A synchronous exception from startCoBrowse is only printed; the callback is not
            // called in that case.
            e.printStackTrace();
        }
    }

    public void prepareVideoSettings() {
        sensorRegistered = true;

        // The current VoIP and telephony settings must be read into audioEnabled and connected
        // before they are overwritten with false, or the prior values are lost.
        audioEnabled = MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled;
        connected = MeetSettingsHolder.getInstance().getSettings().telephonyEnabled;

        // disable audio services
        MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled = false;
        MeetSettingsHolder.getInstance().getSettings().telephonyEnabled = false;
        MeetEventBus.post(new MeetEventBus.ObjectEvent(1799));
    }

    /**
     * Invite meet attendees to new and current meet
     *
     * @param phoneNumbers phone numbers to invite
     * @param emails       emails to invite
     * @param userIds      userIds to invite
     * @param members      Team member ids
     * @param groups       Team guid of group
     * @param ssoUsers     sso id mapping of users
     */
    public void inviteToMeet3(List<String> phoneNumbers, List<String> emails, List<String> userIds,
                              List<String> members, List<String> groups, Map<String, List<String>> ssoUsers, String message,
                              MeetCallback<Void> listener) {
        logInfo("LiveMeetManager", "inviteToMeet()");

        // check for call session
        if (getMeetSession() == null) {
            // With no session this returns without calling listener, and nothing is recorded in
            // allowedOrgUsers.
            Log.w("LiveMeetManager", "Invite to meet failed for session provider is null!");
            return;
        }

        if (members != null && !members.isEmpty()) {
            // Non-empty team member ids are stored under "key_no_org". The putAll below runs after
            // it, so an sso key of the same name replaces them. Entries build up across invites
            // until cleanup clears the map, and a repeated key is replaced, not merged.
            allowedOrgUsers.put("key_no_org", members);
        }

        if (ssoUsers != null && !ssoUsers.isEmpty()) {
            allowedOrgUsers.putAll(ssoUsers);
        }

        getMeetSession().updateMeetSettings(phoneNumbers, emails, userIds, members, groups, ssoUsers, message, listener);
    }
}
