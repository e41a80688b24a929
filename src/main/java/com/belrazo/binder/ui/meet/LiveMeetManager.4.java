package com.belrazo.binder.ui.meet;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetFeature;
import com.belrazo.meetsdk.MeetingPanel;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import com.belrazo.binder.ui.common.ProgressHud;

/**
 * Holds the state of the current live meet for the UI: session, file and screen share controllers,
 * co-browse, and video status. Calls that need a session check it first. Where a callback is
 * given, it is failed with MeetErrors.create(274) instead of throwing.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {

    /**
     * Static, so it is shared by all instances. Handed to the screen share config each time a
     * screen share starts.
     */
    private static final List<String> floatViewClassNames = new ArrayList<>();

    private ForegroundTracker commonUi;

    private PowerManager.WakeLock wakeLock;
    // Video/audio settings saved to be restored by restoreMeetSettings()
    private boolean savedVideoEnabled;
    private boolean savedAudioEnabled;
    /**
     * True only between a save and the next restoreMeetSettings(), which always clears it.
     */
    private boolean hasSavedSettings;
    private MeetSessionCore meetSession;
    private boolean cobrowseActive = false;
    private MeetContentController filePresenter;
    private long lastActionTime = 0L;
    private VideoManager videoProvider;
    private DeviceManager audioProvider;
    private LayoutManager layoutManager;
    private MeetingUi coBrowse;
    private boolean audioEnabled2;
    private boolean ignoreEvents;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    private boolean autoRejoinDisabled = false;

    public interface AudioJoinCallback {
        void onSuccess();

        void onError4(MeetError error);
    }

    /**
     * onMeetIdReady reports success. onError3 carries a code and message, and startScheduledMeet2
     * uses code 0 for an invalid binder.
     */
    public interface JoinResultCallback {
        void onMeetIdReady(String meetId);

        void onError3(int errorCode, String errorMsg);
    }

    public void showConnecting() {
        ProgressHud.showMessage(BinderAppManager.getAppContext(), BinderAppManager.getLocalizedString(R.string.Connecting));
    }

    /**
     * The provider is cleared and the status set to left before any listener is notified, so
     * listeners that query this manager see the disconnected state. Only error code 1286 shows the
     * network toast. A null error or any other code only logs.
     */
    public void onVideoDisconnected(MeetError error) {
        Log.e("LiveMeetManager", "VideoDisconnected and error is " + error);
        videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (BinderSettings.getVideoListener() != null) {
            BinderSettings.getVideoListener().onVideoLeft();
        }
        audioEnabled2 = false;
        MeetEventBus.ObjectEvent event = new MeetEventBus.ObjectEvent(1033);
        event.data = Boolean.FALSE;
        MeetEventBus.post(event);
        if (error != null && error.getErrorCode() == 1286) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Unable_To_Join_Video_Please_Check_Your_Network_Connectivity);
        }
    }

    /**
     * Without saved values, video and audio both default to on. The saved flag is cleared either
     * way, so a second call with no new save resets to on rather than reapplying the old values.
     */
    public void restoreMeetSettings() {
        if (hasSavedSettings) {
            MeetSettingsHolder.getInstance().getSettings().videoEnabled = savedVideoEnabled;
            MeetSettingsHolder.getInstance().getSettings().audioEnabled = savedAudioEnabled;
        } else {
            MeetSettingsHolder.getInstance().getSettings().videoEnabled = true;
            MeetSettingsHolder.getInstance().getSettings().audioEnabled = true;
        }
        hasSavedSettings = false;
        MeetEventBus.post(new MeetEventBus.InfoEvent(1798));
    }

    /**
     * This and the other state queries below answer false instead of throwing when there is no
     * session.
     */
    public boolean isAttendee() {
        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "isAttendee failed for session provider is null!");
            return false;
        }
        return getMeetSession().isAttendee();
    }

    public boolean isAudioJoined() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isFeatureActive(MeetFeature.FeatureType.Audio);
    }

    public boolean isHost() {
        if (getMeetSession() != null) {
            return getMeetSession().isHost();
        }
        return false;
    }

    public boolean isFilePresenting() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isFeatureActive(MeetFeature.FeatureType.FilePresenting);
    }

    public boolean isRecording() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isRecording();
    }

    public boolean isLocked() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isLocked();
    }

    /**
     * True only when the session exists, has a live session interactor, and that interactor
     * reports started. Any missing link gives false.
     */
    public boolean isSessionStarted() {
        if (getMeetSession() != null) {
            LiveSessionInteractor interactor = getMeetSession().getLiveSessionInteractor();
            if (interactor != null) {
                return interactor.isStarted();
            }
        }
        return false;
    }

    public void startMeetService(Context context) {
        Log.i("LiveMeetManager", "startMeetService()");
        Intent intent = new Intent(context, MeetService.class);
        intent.setAction("belrazo.intent.action.START_MEET");
        context.startService(intent);
    }

    /**
     * With no session, the callback fails with error 274 and the session is never asked.
     */
    public void reclaimHost(MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "reclaimHost()");
        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "reclaimHost failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        getMeetSession().reclaimHost(callback);
    }

    /**
     * Only binders flagged as meets are accepted; anything else fails with code 0 and nothing is
     * previewed. The rest of the start happens in StartScheduledCallback once preview reports
     * back.
     */
    public void startScheduledMeet2(final UserBinder meetBinder, final MeetSessionModel.JoinOptions options,
                                    final JoinResultCallback joinCallback, final AudioJoinCallback audioCallback) {
        if (meetBinder == null || !meetBinder.isMeetFlag()) {
            Log.w("LiveMeetManager", "startScheduledMeet(), the parameter is invalid!");
            if (joinCallback != null) {
                joinCallback.onError3(0, "Meet Binder is invalid!");
            }
            return;
        }
        final BoardInteractor3 boardInteractor = new FileInteractor2();
        boardInteractor.setPreviewCallback(new StartScheduledCallback(this, boardInteractor, options, meetBinder, joinCallback, audioCallback));
        boardInteractor.preview(meetBinder, null);
    }

    /**
     * Always joins with autoJoin set to true. The overloads below pass a null audio callback, so
     * only direct callers of this method receive audio join results.
     */
    public void joinMeet(MeetSessionModel.JoinOptions options, List<String> idList,
                         JoinResultCallback joinCallback, AudioJoinCallback audioCallback) {
        prepareAndJoinMeet(options, idList, true, joinCallback, audioCallback);
    }

    public void joinMeetWithPassword(String meetId, String password, boolean joinAudio, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        options.joinAudio = joinAudio;
        options.password = password;
        joinMeet(options, null, joinCallback, null);
    }

    public void joinMeetWithInvitees(String meetId, List<String> idList, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        joinMeet(options, idList, joinCallback, null);
    }

    /**
     * currentUser is filled in only when asCurrentUser is true; otherwise it keeps the JoinOptions
     * default.
     */
    public void joinMeetWithOptions(String meetId, List<String> idList, String password, boolean asCurrentUser,
                                    boolean joinAudio, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        options.password = password;
        options.joinAudio = joinAudio;
        if (asCurrentUser) {
            options.currentUser = SessionManager.getInstance().getCurrentUser();
        }
        joinMeet(options, idList, joinCallback, null);
    }

    public void joinMeetWithAudio(String meetId, List<String> idList, boolean joinAudio, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        options.joinAudio = joinAudio;
        joinMeet(options, idList, joinCallback, null);
    }

    /**
     * The join runs inside the sync callback, so it starts only after the capability request has
     * finished, on both the success and the error path.
     */
    public void prepareAndJoinMeet(MeetSessionModel.JoinOptions options, List<String> idList,
                             final boolean autoJoin,
                             final JoinResultCallback joinCallback, final AudioJoinCallback audioCallback) {
        // The meet is joined whether the user capabilities could be loaded or not
        UserCapInteractorImpl.getInstance().sync(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                onJoinFinished(options, autoJoin, joinCallback, audioCallback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                onJoinFinished(options, autoJoin, joinCallback, audioCallback);
            }
        });
    }

    /**
     * Determine whether the Meet feature is available
     * for current user.
     * @return true if the feature is available.
     */
    public boolean isFeatureEnabled() {
        return MeetFeatureFlags.isCallAllowed();
    }

    /**
     * A CallSessionManager session takes precedence. If one exists, its answer is returned even
     * when false, and UcCallManager is not consulted.
     */
    public boolean isInCall() {
        CallSession session = CallSessionManager.getInstance().getCurrentSession();
        if (session != null)
            return session.isInCall();

        session = UcCallManager.getInstance().getCurrentSession();
        if (session != null)
            return session.isInCall();
        return false;
    }

    /**
     * Builds "<topic> <start time>". The date, year and time are always shown, and
     * AppUtils.getTimeFormatFlag adds the clock style. The exact text follows the device locale.
     * Returns null when the session has no meet binder.
     */
    public String genFolderNameForMeetFiles() {
        UserBinder meetSettings = getMeetSession().getMeetBinder();
        if (meetSettings == null) {
            Log.w("LiveMeetManager", "genFolderNameForMeetFiles: invalid meet object!");
            return null;
        }
        Context context = BinderAppManager.getAppContext();
        int flags = AppUtils.getTimeFormatFlag(context) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME;
        String dateTimeStr = DateUtils.formatDateTime(context, meetSettings.getMeetStartTime(), flags);
        return String.format("%s %s", meetSettings.getMeetTopic(), dateTimeStr);
    }

    /**
     * With no file share, the callback succeeds at once. Error code 260 from endPresenting is
     * treated as success and also drops filePresenter. Other errors leave filePresenter set and go
     * to the callback.
     */
    public void endFilePresenting2(final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "endFilePresenting()");
        if (getMeetSession() == null) {
            if (callback != null)
                callback.onFailed(MeetErrors.create(274));
            return;
        }
        MeetContentController presenter = getFileShare();
        if (presenter == null) {
            if (callback != null)
                callback.onCompleted(null);
            return;
        }
        presenter.endPresenting(new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void param) {
                logInfo("LiveMeetManager", "endFilePresenting() onCompleted");
                filePresenter = null;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted("LiveMeetManager", "endFilePresenting() onFailed, error={}", error);
                if (error.getErrorCode() == 260) {
                    filePresenter = null;

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Start screen sharing. It fails if there is no session or if a screen
     * share is already running.
     */
    public void startScreenShare2(Object mediaProjection, final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "startScreenShare()");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getScreenShare() != null) {
            // If there is an existing screen share session, start screen share
            // fails
            if (callback != null) {
                callback.onFailed(MeetErrors.create(514));
            }
            return;
        }
        try {
            Log.i("LiveMeetManager", "start screen share begin.");
            getMeetSession().startScreenShare(mediaProjection, new MeetingPanel.PanelListener() {
                @Override
                public void onPanelShown(MeetingPanel panel) {
                    Log.i("LiveMeetManager", "startScreenShare->onScreenShareStopped ");
                    onScreenShareEnded(null);
                }

                @Override
                public void onPanelError(MeetingPanel panel, MeetError error) {
                    Log.e("LiveMeetManager", "startScreenShare=>onScreenShareDisconnected " +
                            "and error is " + error);
                    onScreenShareEnded(error);
                }
            }, new MeetCallback<MeetingPanel>() {

                @Override
                public void onCompleted(MeetingPanel panel) {
                    Log.i("LiveMeetManager", "startScreenShare successfully!");
                    logInfo("LiveMeetManager", "startScreenShare() onCompleted");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // Set only after the caller's callback has returned, so code run from that
                    // callback still sees the previous value.
                    cobrowseActive = true;
                    onScreenShareStarted(panel);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.i("LiveMeetManager", "startScreenShare failed error=" + error);
                    logFormatted("LiveMeetManager", "startScreenShare() onFailed, error={}", error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    // After a failed start, joinScreenShare2 is called with no callback. This
                    // happens only while still in the meet, not already screen sharing, and with
                    // auto-rejoin not disabled.
                    if (isInMeet() && !isScreenSharing() && !autoRejoinDisabled) {
                        joinScreenShare2(null);
                    }
                }
            });
            // The config is applied after the start call returns and is skipped when the session
            // has none. floatViewClassNames is the shared static list, so every screen share gets
            // the same entries.
            if (getMeetSession().getScreenShareConfig() != null) {
                getMeetSession().getScreenShareConfig().setFloatViewClassNames(floatViewClassNames);
                getMeetSession().getScreenShareConfig().setStateListener(screenShareStateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Co-browse listener
    private final MeetingUi.UiCallback cobrowseCallback = new MeetingUi.UiCallback() {
        @Override
        public void onError(MeetError error) {
            onCobrowseStopped(error);
        }
    };

    /**
     * Reads the meetSession field directly instead of calling getMeetSession(). With no co-browse
     * UI, the callback succeeds at once, and error 260 from quit counts as success. coBrowse
     * itself is not cleared here.
     */
    public void quitCoBrowse2(final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "quitCoBrowse()");
        if (meetSession == null) {
            Log.i("LiveMeetManager", "quit co-browse failed: not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (coBrowse == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        Log.d("LiveMeetManager", "quit co-browse...");
        coBrowse.quit(new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void param) {
                Log.i("LiveMeetManager", "quit co-browse successfully!");
                logInfo("LiveMeetManager", "quitCoBrowse() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetManager", "quit co-browse failed, error=" + error);
                logFormatted("LiveMeetManager", "quitCoBrowse() onFailed, error={}", error);
                if (error.getErrorCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onFailed(error);
                }
            }
        });
    }

    public boolean isCoBrowsing() {
        return meetSession != null
                && meetSession.isFeatureActive(MeetFeature.FeatureType.CoBrowse);
    }

    /**
     * With no file share, the callback succeeds at once, and error 260 from quit counts as
     * success.
     */
    public void quitFileShare2(final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "quitFileShare()");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

        MeetContentController contentShare = getFileShare();
        if (contentShare == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        contentShare.quit(new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void param) {
                logInfo("LiveMeetManager", "quitFileShare() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted("LiveMeetManager", "quitFileShare() onFailed, error={}", error);
                if (error.getErrorCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onFailed(error);
                }
            }
        });
        // Runs as soon as quit is requested, not in its callback, so the field is already null
        // even when quit later fails.
        filePresenter = null;
    }

    /**
     * With no session, the callback fails with error 274. With no screen share, it succeeds at
     * once. Error 260 from quit counts as success.
     */
    public void quitScreenShare2(final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "quitScreenShare()");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, stop screen share failed!");
            return;
        }

        LayoutManager screenShare = getScreenShare();
        if (screenShare == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        screenShare.quit(new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void param) {
                Log.i("LiveMeetManager", "Stop screen share successfully!");
                logInfo("LiveMeetManager", "quitScreenShare() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetManager", "Stop screen share failed and error code is "
                        + error.getErrorCode() + ", error message is " + error.getMessage());
                logFormatted("LiveMeetManager", "quitScreenShare() onFailed, error={}", error);
                if (error.getErrorCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onFailed(error);
                }
            }
        });
        // Runs right after quit is requested, whatever the quit result, so local share state is
        // ended even if the quit callback later reports an error.
        onScreenShareEnded(null);
    }

    /**
     * Unlike quitScreenShare2, onScreenShareEnded runs only after forceEnd reports success or
     * error 260. Other errors leave the local screen share state as it was.
     */
    public void forceEndShareByHost2(final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "forceEndShareByHost()");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, force end screen share failed!");
            return;
        }

        LayoutManager screenShare = getScreenShare();
        if (screenShare == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        screenShare.forceEnd(new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void param) {
                logInfo("LiveMeetManager", "forceEndShareByHost() onCompleted");
                onScreenShareEnded(null);
                Log.i("LiveMeetManager", "Force end screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetManager", "Force end screen share failed and error code is "
                        + error.getErrorCode() + ", error message is " + error.getMessage());
                logFormatted("LiveMeetManager", "forceEndShareByHost() onFailed, error={}", error);
                if (error.getErrorCode() == 260) {
                    onScreenShareEnded(null);

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null)
                        callback.onFailed(error);
                }
            }
        });
    }

    /**
     * With no session, this logs and returns without ever calling the callback.
     */
    public void fetchRecordingPublicUrl(PreviewCallback callback) {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
            return;
        }
        getMeetSession().fetchMeetRecordingPublicViewUrl(callback);
    }

    /**
     * Does nothing, not even the callback, when there is no session.
     */
    public void setMeetObject(RosterParticipant obj, ResultCallback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().setMeetObject(obj, callback);
        }
    }

    /**
     * Joins file share first when none is active and shares only after that join succeeds. A join
     * failure goes to the callback, and nothing is shared.
     */
    public void startShareBinderFiles(final String requestId, final List<BinderFile> fileList, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareBinderFiles");
        final MeetSessionCore sessionProvider = getMeetSession();
        if (sessionProvider == null) {
            Log.e("LiveMeetManager", "startShareBinderFiles sessionProvider is invalid");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("LiveMeetManager", "Start share binder files, join file share successfully!");
                    shareBinderFiles2(requestId, fileList, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share binder files failded, join file share failed and error code is "
                            + error.getErrorCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareBinderFiles2(requestId, fileList, callback);
        }
    }

    /**
     * Same order as startShareBinderFiles: join file share if needed, then share. A join failure
     * reaches the callback and stops there.
     */
    public void startShareAgentFiles(final AgentDevice agent, final FileEntry file, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareAgentFiles");
        final MeetSessionCore sessionProvider = getMeetSession();
        if (sessionProvider == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("LiveMeetManager", "Start share agent files, join file share successfully!");
                    shareAgentFiles2(agent, file, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share agent files failded, join file share failed and error code is "
                            + error.getErrorCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareAgentFiles2(agent, file, callback);
        }
    }

    /**
     * Returns null, not an empty list, when there is no session.
     */
    public List<EntityBase> getAllPageItems() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAllPageItems();
    }

    /**
     * Returns null, not an empty list, when there is no session.
     */
    public List<BinderFile> getAllPages() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAllPages();
    }

    /**
     * Starts as VideoStatusUnspecified. In this class it only ever moves to VideoStatusLeft, in
     * onVideoDisconnected.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft,
    }

}
