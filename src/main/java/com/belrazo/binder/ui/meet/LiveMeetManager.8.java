package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.activity.MeetEventMessage;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.bluetooth.CoreSession;
import com.belrazo.isdk.ApiClient;
import com.belrazo.meetsdk.ConnectionController;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.RoomController;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manages the live meet session: joining, video, audio, file sharing and screen sharing.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {
    /**
     * leaveOrEndMeet reads this static field, not `this`, to check the connection state.
     */
    private static volatile LiveMeetManager instance;

    private ForegroundTracker commonUi;
    private boolean connected;
    private boolean sensorRegistered;
    private Application application;

    private MeetSessionCore meetSession;
    
    private MeetContentController filePresenter;

    // Meet Video Manager
    private VideoManager videoProvider;

    // Meet Audio Manager.
    private DeviceManager audioProvider;
    
    private CoreSession audioRouter;
    
    private boolean audioEnabled;
    private boolean audioEnabled2;
    private boolean ignoreEvents;

    private MeetSettingsHolder.MeetOptions meetFeatureFlags;

    // Video View
    private VideoView videoView;

    private PowerManager.WakeLock wakeLock;

    private List<Tag> binderFiles;

    /**
     * Moves Joining -> Joined on a successful join. It goes back to Unspecified on failure or
     * exception. quitVideo2 moves it through Leaving to Left.
     */
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private AtomicInteger requestCounter = new AtomicInteger(0);

    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    // true while the screen share is hidden, so it is not joined automatically
    private boolean autoRejoinDisabled = false;

    public interface JoinResultCallback {
        void onMeetIdReady(String meetId);

        void onError3(int errorCode, String message);
    }

    public interface AudioJoinCallback {
        void onError4(MeetError error);

        void onSuccess();
    }

    public enum JoinStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    public interface JoinListener {
        void onError5(int errorCode, String message);

        void onJoinStatus(JoinStatus status);

        void onJoinCompleted(String meetId);
    }

    /**
     * Refuses with code 258 when a meet is already in progress, before any join options are built,
     * so a second session is never started. The listener may be null; every callback checks it.
     */
    public void joinSessionAsAnonymous(String sessionKey, String name, String email, String note, JoinListener listener) {
        logFormatted(
                "LiveMeetManager",
                "joinSessionAsAnonymousForApp(), meetId={}, userName={}, email={}",
                sessionKey,
                name,
                email);
        if (isMeetInProgress()) {
            if (listener != null) {
                listener.onError5(258, "Another meet is in progress");
            }
            return;
        }
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.sessionKey = sessionKey;
        options.name = name;
        options.email = email;
        options.note = note;
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        MeetSessionFactory.getInstance()
                .joinSession(
                        this.application,
                        "https://www.meetserver.example",
                        SessionManager.getInstance(),
                        options,
                        this.rosterEventsListener,
                        new MeetCallback<MeetingSdk>() {

                            public void onCompleted(MeetingSdk session) {
                                Log.i(
                                        "LiveMeetManager",
                                        "joinSessionAsAnonymousForApp successfully!");
                                logInfo("LiveMeetManager",
                                        "joinSessionAsAnonymousForApp() onCompleted");
                                // Foreground tracking and the presenter and session listeners are
                                // attached only after the join succeeds, so a failed join leaves
                                // nothing registered.
                                LiveMeetManager.this.commonUi
                                        .addListener(LiveMeetManager.this);
                                LiveMeetManager.this.meetSession = (MeetSessionCore) session;
                                LiveMeetManager.this.meetSession
                                        .setPresenterListener(LiveMeetManager.this.presenterEventsListener);
                                LiveMeetManager.this.meetSession
                                        .setSessionListener(LiveMeetManager.this.sessionEventsListener);
                                // The scan stops at the first host. Null entries are skipped, and
                                // a null participant list counts as no host. Every non-null
                                // participant must be a RosterParticipant or the cast throws.
                                boolean isMyHost = false;
                                Board binderInfo = meetSession.getBinderInfo();
                                List<MeetingParticipant> participants = LiveMeetManager.this.meetSession
                                        .getParticipants2();
                                if (participants != null) {
                                    Iterator<MeetingParticipant> iterator = participants.iterator();

                                    while (iterator.hasNext()) {
                                        MeetingParticipant sdkParticipant = iterator.next();
                                        if (sdkParticipant != null
                                                && ((RosterParticipant) sdkParticipant)
                                                .isHost()) {
                                            isMyHost = true;
                                            break;
                                        }
                                    }
                                }

                                // A personal room with no host present reports WAITING and does
                                // not join chat yet. A null binderInfo takes the normal path and
                                // completes the join with the session id.
                                if (binderInfo != null && binderInfo.isPersonalRoom() && !isMyHost) {
                                    Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
                                    if (listener != null) {
                                        listener.onJoinStatus(LiveMeetManager.JoinStatus.WAITING);
                                    }

                                } else {
                                    LiveMeetManager.this.joinChat2();
                                    if (listener != null) {
                                        listener.onJoinCompleted(LiveMeetManager.this.meetSession.getSessionId());
                                    }
                                }
                            }

                            public void onFailed(MeetError error) {
                                Log.e(
                                        "LiveMeetManager",
                                        "joinSessionAsAnonymousForApp failed and error code is "
                                                + error.getCode()
                                                + ", error message is "
                                                + error.getMessage());
                                logFormatted("LiveMeetManager",
                                        "joinSessionAsAnonymousForApp() onFailed, error={}",
                                        error);
                                if (listener != null) {
                                    listener.onError5(error.getCode(), error.getMessage());
                                }
                                if (UsageLimitUtils.isLimitReached(sessionKey, error.getCode())) {
                                }
                            }
                        });
    }

    /**
     * Runs the post-join steps for a session: chat first, then audio, then video. The audio
     * outcome does not stop the video step.
     */
    private class MeetSessionListener {
        private MeetSessionCore session;

        private boolean autoJoin;

        private AudioJoinCallback joinCallback;

        public MeetSessionListener(MeetSessionCore session, JoinListener joinListener, boolean autoJoin, AudioJoinCallback joinCallback) {
            this.session = session;
            this.autoJoin = autoJoin;
            this.joinCallback = joinCallback;
        }

        public void execute() {
            LiveMeetManager.this.joinChat2();
            boolean hasCallFlag = false;
            if (this.session != null) {
                LiveSessionInteractor liveSession = this.session.getLiveSession();
                if (liveSession != null && liveSession.isUCMeet()) {
                    hasCallFlag = true;
                }
            }

            Log.i("LiveMeetManager", "invoke: hasCallFlag={}", hasCallFlag);
            // The VoIP check comes first, so error 1025 is reported even for a UC meet. VoIP audio
            // is joined only when sharing is allowed or the live session is a UC meet. Otherwise
            // the callback succeeds with no audio joined.
            if (!MeetFeatureFlags.isVoipEnabled()) {
                Log.w("LiveMeetManager", "invoke: VoIP disabled!");
                if (this.joinCallback != null) {
                    this.joinCallback.onError4(MeetErrors.create(1025, "no VoIP privilege."));
                }
            } else if (LiveMeetManager.this.isSharingAllowed() || hasCallFlag) {
                LiveMeetManager.this
                        .joinAudioWithVoip2(false, this.autoJoin, this.joinCallback);
            } else if (this.joinCallback != null) {
                this.joinCallback.onSuccess();
            }

            // Video auto-start is separate from the audio branch above and runs even when VoIP is
            // disabled.
            if (LiveMeetManager.this.isRecordingAllowed()) {
                Log.i("LiveMeetManager", "auto start video.");
                LiveMeetManager.this.turnOnMyVideo3(MXCamerasUtil.getFrontCameraId(), null);
                LiveMeetManager.this.resetVideoOnFlag();
            }

        }
    }

    private static final List<String> floatViewClassNames = new ArrayList<>();

    /**
     * The event is posted before leaving, so subscribers see the cancel before the meet is torn
     * down.
     */
    public void cancelReconnect() {
        Log.i("LiveMeetManager", "cancelReconnect: user click Cancel button");
        MeetEventBus.post(new MeetEventBus.ValueEvent(263));
        leaveMeet3(null);
    }

    @Deprecated
    public void setLegacyFlag(boolean enabled) {
    }

    /**
     * Returns the value of the binder tag with the given name, or the default value.
     */
    public String getParticipantValue(String key, String defaultValue) {
        if (getMeetSession() != null && getBinder() != null) {
            // Tags load once and stay cached in binderFiles, so later tag changes are not seen. A
            // null result is retried on the next call. The first tag whose name matches wins.
            if (binderFiles == null) {
                binderFiles = getBinder().loadTags();
            }
            if (binderFiles != null) {
                for (Tag tag : binderFiles) {
                    if (tag.getName().equals(key)) {
                        return tag.getValue();
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Returns null when a meet may start. Otherwise it shows one alert and returns the error. The
     * in-progress check runs before the online check, so only one alert appears.
     */
    public MeetError checkMeetPreconditions(MXAlertDialog.PositiveCallback listener) {
        if (isMeetInProgress()) {
            Log.w("LiveMeetManager", "checkMeetPreconditions: in-progress meet id: {}",
                    getInstance().getMeetId());
            MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                    BinderAppManager.getString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress),
                    listener);
            return MeetErrors.create(258);
        }
        if (SessionManager.getInstance().getConnectionState() != ApiClient.ConnectionState.ONLINE) {
            Log.w("LiveMeetManager", "checkMeetPreconditions: offline");
            MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                    BinderAppManager.getString(R.string.Err_User_Not_Online), listener);
            return MeetErrors.create(4);
        }
        return null;
    }

    public void setPageEditor(Page page, boolean enabled) {
        // `enabled` selects lock versus unlock. Both callbacks only log the outcome.
        LiveMeetManager.this.lockWebEditor2(page, enabled, enabled ? new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("LiveMeetManager", "requestPageEditor(), completed!");
            }

            @Override
            public void onError(int code, String message) {
                Log.e("LiveMeetManager", "requestPageEditor(), errorCode={}, message={}", code,
                        message);
            }
        } : new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("LiveMeetManager", "removePageEditor(), completed!");
            }

            @Override
            public void onError(int code, String message) {
                Log.e("LiveMeetManager", "removePageEditor(), errorCode={}, message={}", code,
                        message);
            }
        });

    }

    public void lockWebEditor2(Page page, boolean lock, ResultCallback<Void> callback) {
        // With a null page the callback is never invoked, so callers waiting on it get no result.
        if (page == null) {
            Log.w("LiveMeetManager", "lockWebEditor(), <page> cannot be null!");
            return;
        }
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.init(page, null);
        if (lock) {
            interactor.lockEditor(callback);
        } else {
            interactor.unlockEditor(callback);
        }
    }

    /**
     * The local screen-share presenter cannot join a file share. The callback then gets
     * onFailed(null), so callers must accept a null error.
     */
    public void checkToJoinFileShare(final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "checkToJoinFileShare");
        if (isScreenSharing()) {
            Log.w(
                    "LiveMeetManager",
                    "checkToJoinFileShare presenter can't join fileSharing");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        // Quitting the screen share is not awaited (null callback). The file-share join starts
        // right away.
        if (getScreenShare() != null) {
            Log.d(
                    "LiveMeetManager",
                    "checkToJoinFileShare need quit screenshare firstly");
            quitScreenShare2(null);
        }

        joinFileShare2(new MeetCallback<Void>() {
            public void onCompleted(Void aVoid) {
                Log.d("LiveMeetManager", "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(aVoid);
                }
                // Runs after the caller's callback, so the caller sees completion before the meet
                // event goes out.
                LiveMeetManager.this.notifyMeetEvent517();
            }

            public void onFailed(MeetError error) {
                Log.e(
                        "LiveMeetManager",
                        "joinScreenShare onFailed error=" + error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Skipped while presenting a screen share or while it is hidden. Any file share is quit first
     * without waiting. Join results are only logged.
     */
    public void checkToJoinScreenShare() {
        Log.d("LiveMeetManager", "checkToJoinScreenShare");
        if (isScreenSharing()) {
            Log.w(
                    "LiveMeetManager",
                    "checkToJoinFileShare presenter can't join screenshare");
            return;
        }
        if (this.autoRejoinDisabled) {
            Log.w(
                    "LiveMeetManager",
                    "checkToJoinFileShare screenshare is currently being hidden");
            return;
        }

        if (getFileShare() != null) {
            Log.d(
                    "LiveMeetManager",
                    "checkToJoinFileShare need quit filepresenting firstly");
            quitFileShare2(null);
        }

        joinScreenShare2(new MeetCallback<Void>() {
            public void onCompleted(Void aVoid) {
                Log.i("LiveMeetManager", "joinScreenShare completed");
            }

            public void onFailed(MeetError error) {
                Log.e(
                        "LiveMeetManager",
                        "joinScreenShare Failed error=" + error.toString());
            }
        });
    }

    /**
     * Hides or shows the screen share; the screen share is left while hidden and joined again
     * when shown.
     */
    public void setScreenShareHidden(boolean hidden) {
        // The flag is set before the presenting check, so a hidden state chosen while presenting
        // is still kept. checkToJoinScreenShare honours it later.
        this.autoRejoinDisabled = hidden;
        if (isScreenSharing()) {
            return;
        }
        // Only acts when a screen share exists. Hiding quits it and showing rejoins it, both
        // without a callback.
        if (hidden) {
            if (hasScreenShare()) {
                quitScreenShare2(null);
            }
        } else if (hasScreenShare()) {
            joinScreenShare2(null);
        }
    }

    public void checkToJoinCoBrowse() {
        Log.d("LiveMeetManager", "checkToJoinCoBrowse");
        MeetEventBus.post(new MeetEventBus.QuadEvent(528));
    }

    public VideoManager getVideoProvider() {
        return videoProvider;
    }

    public ConnectionController getAudioProvider() {
        return audioProvider;
    }

    /**
     * Get the telephony call-in numbers.
     */
    public List<MeetFile> getPhoneNumbers() {
        // Returns an empty list, never null, when no session is joined.
        if (getMeetSession() == null) {
            return new ArrayList<>();
        } else {
            return getMeetSession().getTelephonyCallinNumbers();
        }
    }

    public int getConnectionCount() {
        return requestCounter.get();
    }

    public void leaveMeet2(MeetCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /**
     * Leaves the meet, or ends it when the meet is connected or when forced.
     */
    public void leaveOrEndMeet(final boolean forceEnd, final MeetCallback<Void> callback) {
        Log.i("LiveMeetManager", "leaveOrEndMeet: forceEnd={}", forceEnd);

        // A connected meet always goes to endMeetIfHost, whatever forceEnd is. forceEnd only
        // matters when the meet is not connected.
        if (isMeetInProgress()) {
            if (!instance.isMeetConnected()) {
                if (forceEnd) {
                    forceEndMeet2(callback);
                } else {
                    leaveMeet3(callback);
                }
            } else {
                endMeetIfHost(callback);
            }
        } else {
            // With no meet in progress the callback still completes, so callers see success.
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(
                    "LiveMeetManager",
                    "leaveOrEndMeet failed for no meet in progress");
        }
    }

    public void joinVideo2(MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "joinVideo()");
        // Fails with code 274 when no session is joined.
        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "Session not joined, join video failed!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        // When video is already active, the callback completes at once and no second join is made.
        if (!isVideoActive()) {
            try {
                Log.d("LiveMeetManager", "joinVideo...");
                // Set before the join call, so the status reads Joining while the join is pending.
                videoStatus = VideoStatus.VideoStatusJoining;

                // The view is reused across joins and built on the application context. quitVideo2
                // is what clears it.
                if (videoView == null) {
                    videoView =
                            new VideoView(BinderAppManager.getAppContext());
                }
                getMeetSession().joinVideo(
                        videoView, new MeetCallback<RoomController>() {
                            @Override
                            public void onCompleted(RoomController localVideoTrack) {
                                Log.d("LiveMeetManager", "joinVideo successfully!");
                                logInfo("LiveMeetManager", "joinVideo() onCompleted");
                                videoStatus = VideoStatus.VideoStatusJoined;

                                if (BinderSettings.getDispatcher() != null) {
                                    BinderSettings.getDispatcher().onVideoJoined();
                                }

                                // The provider is stored before the 1033 event and the caller's
                                // callback run, so listeners can already read it.
                                videoProvider = (VideoManager) localVideoTrack;
                                MeetEventBus.EntityEvent event =
                                        new MeetEventBus.EntityEvent(1033);
                                event.payload = Boolean.TRUE;
                                MeetEventBus.post(event);

                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                                checkToJoinOrLeaveVideo();
                            }

                            @Override
                            public void onFailed(MeetError error) {
                                Log.i("LiveMeetManager", "joinVideo failed!");
                                logFormatted(
                                        "LiveMeetManager",
                                        "joinVideo() onFailed, error={}",
                                        error);
                                videoStatus = VideoStatus.VideoStatusUnspecified;
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }
                        });
            } catch (Exception e) {
                videoStatus = VideoStatus.VideoStatusUnspecified;
                e.printStackTrace();
            }
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void quitVideo2() {
        logInfo("LiveMeetManager", "quitVideo()");
        // The view is detached and dropped before the session checks, so this happens even when no
        // session exists.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }

        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "leaveVideo,  mSessionProvider is null");
            return;
        }

        if (getVideoProvider() == null) {
            Log.e("LiveMeetManager", "leaveVideo failed for video provider is already null!");
            return;
        }

        videoStatus = VideoStatus.VideoStatusLeaving;
        // The provider is released through connect(null) before its reference is cleared.
        RoomController videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.connect(null);
        }

        this.videoProvider = null;

        videoStatus = VideoStatus.VideoStatusLeft;

        if (BinderSettings.getDispatcher() != null) {
            BinderSettings.getDispatcher().onVideoLeft();
        }

        // Cleared on every video leave that reaches this point.
        audioEnabled2 = false;

        // Payload FALSE pairs with the TRUE posted on join under the same code.
        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public boolean hasFilesToSave() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "hasFilesToSave return false for session provider is null!");
            return false;
        }
        return getMeetSession().hasFilesToSave();
    }

    public void startRecording(ResultCallback<Void> callback) {
        // Without a session the callback is never invoked.
        if (getMeetSession() != null) {
            getMeetSession().setRosterLock(callback);
        }
    }

    /**
     * Check Telephony Privilege and Status
     */
    public boolean hasTelephony() {
        MeetSessionCore session = getMeetSession();
        if (session == null) {
            Log.e("LiveMeetManager", "Session not joined, hasTelephony failed!");
            return false;
        }

        // True only when the feature is enabled, at least one call-in number exists, and my audio
        // state is None.
        boolean telephonyEnabled = AppSettings.getInstance().isTelephonyEnabled();
        Log.i(
                "LiveMeetManager",
                "telephony feature is enabled? " + telephonyEnabled);
        if (!telephonyEnabled) {
            return false;
        }
        if (session.getTelephonyCallinNumbers().size() <= 0) {
            Log.w("LiveMeetManager", "No telephone numbers!");
            return false;
        }
        Log.i(
                "LiveMeetManager",
                "telephony status:"
                        + session
                        .getMyself()
                        .getAudioState());
        return session
                .getMyself()
                .getAudioState() == MeetingParticipant.AudioState.None;
    }

    public void muteAll(MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "muteAll()");
        // Fails with code 259 when no session is joined.
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(259));
            }
            return;
        }
        getMeetSession().muteAll(callback);
    }

    /**
     * Stops audio.
     */
    public void leaveAudio(final MeetCallback<Void> callback) {
        Log.i("LiveMeetManager", "leaveAudio");
        logToMeetSdk("leaveAudio callback=" + callback);
        // The audio router is released before the provider.
        if (this.audioRouter != null) {
            this.audioRouter.release();
            this.audioRouter = null;
        }
        ConnectionController audioProvider = getAudioProvider();
        if (audioProvider != null) {
            // The provider reference is dropped right after reconnect is called, without waiting
            // for the callback. The 1795 event is then posted.
            audioProvider.reconnect(callback);
            this.audioProvider = null;
            MeetEventBus.post(new MeetEventBus.ObjectEvent(1795));
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onSubscribeEvent(MeetEventMessage event) {
        // Runs on the main thread. The event is re-posted with `handled` set, so this handler
        // skips its own re-post. ignoreEvents suppresses handling, and so does the absence of a
        // meet.
        if (event.code == 5001) {
            if (!this.ignoreEvents && isMeetInProgress()
                    && !event.handled) {
                FloatingMeetController.getInstance().hide();

                MeetEventMessage disconnectEvent =
                        MeetEventMessage.create(5001);
                disconnectEvent.handled = true;
                EventBus.getDefault().post(disconnectEvent);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
