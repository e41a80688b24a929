package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrazo.binder.common.media.MediaPicker;
import com.belrazo.binder.config.MeetConfig;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.data.Request;
import com.belrazo.isdk.data.Response;
import com.belrazo.isdk.data.ResponseData;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.SessionProvider;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Meet state lives on one static instance. getInstance() can return null, so the static helpers
 * check for it, but acceptToJoinCall and forceEndMeet call through it directly.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {

    private static final String TAG = "LiveMeetManager";

    private Application application;

    private static ActionListener<Meet> meetListener;

    private MeetSessionCore meetSession;
    private ForegroundTracker commonUi;
    private DeviceManager audioProvider;
    private MeetContentController filePresenter;
    private LayoutManager layoutManager;
    private CameraManager.CameraFacing cameraPosition;
    private MeetSettingsHolder.MeetFeatureFlags audioHelper;

    private volatile static LiveMeetManager instance;

    private boolean backgrounded;
    private boolean connected;
    private ParticipantList chatSession;
    private boolean isPresenter = false;
    private boolean ignoreEvents;
    /**
     * Filled in when the object is built, so the app context from BinderAppManager must already be
     * available at that point.
     */
    private AudioManager audioManager = (AudioManager)BinderAppManager.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    private PowerManager.WakeLock wakeLock;

    private List<Tag> binderFiles;
    private AtomicInteger requestCounter = new AtomicInteger(0);

    private boolean callRetrying = false;
    private boolean audioStarted = false;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean sensorRegistered;

    private Map<String, List<String>> allowedOrgUsers = new HashMap<>();

    /**
     * Returns {location, num} only when both keys were stored, and an empty array otherwise.
     * Callers must check the length before indexing.
     */
    public static String[] getLastCallInInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("last_user", 0);
        if (pref == null)
            return new String[]{};
        if (pref.contains("last_call_in_location") && pref.contains("last_call_in_num")) {
            String location = pref.getString("last_call_in_location", null);
            String num = pref.getString("last_call_in_num", null);
            return new String[]{location, num};
        }
        return new String[]{};
    }

    public interface JoinResultCallback {
        void onMeetIdReady(String meetId);

        void onError(int errorCode, String errorMsg);
    }

    public interface AudioJoinCallback {

        void onError(MeetError meetError);

        void onSuccess();
    }

    public enum JoinStatus {
        WAITING, HOST_NOT_AVAILABLE, HOST_JOINED;
    }

    /**
     * Does nothing when no meet is in progress, and the callback is not invoked in that case.
     */
    private void forceEndMeet(MeetCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.w(TAG, "forceEndMeet: the meet is not in progress.");
            return;
        }
        Log.i(TAG, "forceEndMeet");
        logInfo(TAG, "forceEndMeet()");
        // On success the call is marked ENDED, the event is posted and the caller is notified, all
        // before cleanup(). The callback therefore still sees the session state.
        getInstance().getMeetSession().endMeet(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "End meet successfully!");
                logInfo(TAG, "forceEndMeet() onCompleted");
                CallSession session = UcCallManager.getInstance().getCurrentSession();
                if (session instanceof CallSessionImpl) {
                    CallSessionImpl.updateCallStatus(((CallSessionImpl) session).getCall(), CallState.ENDED, null);
                }
                MeetEventBus.post(new MeetEventBus.MeetEvent(257));
                if (callback != null) {
                    callback.onCompleted(null);
                }
                cleanup();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                logFormatted(TAG, "forceEndMeet() onFailed, error={}", error);
                // Only error code 403 also posts the end event and cleans up locally. Other
                // failures leave the session in place. With 403, cleanup runs before the callback
                // gets the failure.
                if (error.getErrorCode() == 403) {
                    MeetEventBus.post(new MeetEventBus.MeetEvent(257));
                    cleanup();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * A precondition error is reported through resultCallback and stops here. audioCallback is
     * never invoked on that path.
     */
    private void startSession(MeetSessionModel.SessionConfig config, boolean speakerOn,
            JoinResultCallback resultCallback, AudioJoinCallback audioCallback) {
        logFormatted(TAG, "startSession(), mxSessionConfig={}, speakerOn={}", config, speakerOn);
        MeetError preconditionError = checkMeetPreconditions(null);
        if (preconditionError != null) {
            if (resultCallback != null) {
                resultCallback.onError(preconditionError.getErrorCode(), preconditionError.getErrorMessage());
            }
            return;
        }
        // The global default can only switch this flag on, never off.
        config.defaultEnabled = config.defaultEnabled || MeetConfig.isDefaultEnabled();
        Log.i(TAG, "startSession begin");
        try {
            // An exception thrown while starting is only printed. Neither callback hears about it.
            MeetSessionFactory.getInstance().startSession(application, "https://meet.example",
                    SessionManager.getApiClient(), config, sessionStateListener, new MeetCallback<MeetSessionCore>() {
                @Override
                public void onCompleted(MeetSessionCore session) {
                    Log.i(TAG, "startSession successfully!");
                    logInfo(TAG, "startSession(), onCompleted");
                    // The foreground listener and the event listeners are attached before anything
                    // that can raise events, such as audio or video start.
                    commonUi.addListener(LiveMeetManager.this);
                    meetSession = session;
                    session.setEventListener(rosterEventsListener);
                    session.setSessionEventListener(sessionEventsListener);
                    // The sensor starts only if the proximity flag reads as enabled right after
                    // being set.
                    setProximityEnabled(true);
                    if (isProximityEnabled()) {
                        startProximitySensor();
                    }
                    syncMeetSettings();
                    String meetId = session.getMeetId();
                    // The meet id goes to the caller before audio and video are started. Audio
                    // errors arrive later and separately, through audioCallback.
                    if (resultCallback != null) {
                        resultCallback.onMeetIdReady(meetId);
                    }
                    BinderNotificationManager.getInstance().clearMeetNotification(meetId);
                    boolean joinAudioRequested;
                    boolean autoJoinAudio;
                    if (config != null) {
                        joinAudioRequested = config.joinAudio;
                        autoJoinAudio = config.autoJoinAudio;
                    } else {
                        autoJoinAudio = false;
                        joinAudioRequested = false;
                    }
                    // With audio disabled globally, an error goes to audioCallback only if this
                    // config explicitly asked to join audio. Auto-join requests fail silently.
                    if (!MeetConfig.isAudioEnabled()) {
                        if (audioCallback != null && joinAudioRequested) {
                            audioCallback.onError(MeetErrors.create(1025, "audio disabled"));
                        }
                    } else if (shouldAutoJoinAudio() || autoJoinAudio || joinAudioRequested) {
                        startAudio(false, speakerOn, audioCallback);
                    }
                    if (shouldAutoStartVideo()) {
                        Log.i(TAG, "auto start video.");
                        startVideo(MXCamerasUtil.getFrontCameraId(), null);
                        // Clearing the flag after the automatic start makes it apply to one
                        // session only.
                        resetVideoOnFlag();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    logFormatted(TAG, "startSession(), onFailed, error={}", error);
                    UsageLimitUtils.handleMeetError(error.getErrorCode());
                    Log.e(TAG, "Start session failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    if (resultCallback != null) {
                        resultCallback.onError(error.getErrorCode(), error.getErrorMessage());
                    }
                    // Both one-shot flags are cleared on failure, so a failed start does not carry
                    // them into the next session.
                    resetAudioOnFlag();
                    resetVideoOnFlag();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a call binder with a known participant list in which nobody is still calling.
     * It is false whenever there is no session.
     */
    private boolean canAutoEnableAudio() {
        if (meetSession != null) {
            Board binderInfo = meetSession.getBinder();
            List<MeetingParticipant> participants = meetSession.getParticipants();

            if (binderInfo != null && participants != null && binderInfo.isCallBinder()) {
                boolean isCalling = false;
                for (MeetingParticipant participant : participants) {
                    // Assumes every participant in the session is a RosterParticipant. Any other
                    // type throws ClassCastException.
                    RosterParticipant rosterParticipant = (RosterParticipant)participant;
                    if (rosterParticipant.isCalling()) {
                        isCalling = true;
                        break;
                    }
                }

                return !isCalling;
            }
        }
        return false;
    }

    /**
     * Does nothing until flags have been set through setMeetFlags.
     */
    private void resetAudioOnFlag() {
        if (audioHelper != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            audioHelper.audioOn = false;
        }
    }

    public static boolean isMeetInProgress() {
        if(instance == null ) {
            return false;
        }
        Log.d(TAG, "isMeetInProgress: {}",  instance.getMeetSession());
        // A session object that exists but has ended counts as not in progress.
        return  instance.getMeetSession() != null && instance.getMeetSession().isEnded() == false;
    }

    private void resetSessionWithNewProxy() {
        Log.i(TAG, "resetSessionWithNewProxy");
        if (meetSession == null) {
            return;
        }
        // Leaves audio and video first and then rejoins them, audio before video. Reversing the
        // order would rejoin on the old connection.
        leaveAudio(null);
        leaveVideo();
        rejoinAudio();
        rejoinVideo();
    }

    /**
     * Returns false for an empty key, for no instance, or for an instance without a session key.
     */
    public static boolean isCurrentSession(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            return false;
        }
        if (instance != null && instance.getSessionKey() != null) {
            return TextUtils.equals(instance.getSessionKey(), sessionKey);
        }
        return false;
    }

    private void resetVideoOnFlag() {
        if(audioHelper != null) {
            Log.i(TAG, "reset 'video on' flag.");
            audioHelper.videoOn = false;
        }
    }

    /**
     * An empty key, or no SDK, returns without calling the callback. Callers must not wait on it
     * in those cases.
     */
    private void retrieveMeetBinder(String sessionKey, boolean fetchLatest, boolean queryLocal,
            ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        ApiClient sdk = SessionManager.getApiClient();
        if (sdk != null) {
            Request request = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(sdk.getUserId());
            request.addParam("meet_key", sessionKey);
            // fetch_latest is always sent, while query_local is added only when it is true.
            request.addParam("fetch_latest", fetchLatest);
            if (queryLocal) {
                request.addParam("query_local", Boolean.TRUE);
            }
            Log.i(TAG, "retrieveMeetBinder(), req={}", request);
            sdk.sendRequest(request, new ApiClient.ResponseHandler() {
                @Override
                public void onResponse(Response response, String requestId) {
                    // A success with no data reports null to the callback. Otherwise only the id
                    // and the owning user id are filled in.
                    if (response.getType() == Response.Type.SUCCESS) {
                        UserBinder userBinder = null;
                        ResponseData data = response.getData();
                        if (data != null) {
                            userBinder = new UserBinder();
                            userBinder.setId(data.getString("id"));
                            userBinder.setObjectId(sdk.getUserId());
                        }
                        if (callback != null) {
                            callback.onCompleted(userBinder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "retrieveMeetBinder: invalid sdk");
        }
    }

    public static LiveMeetManager getInstance() {
        return instance;
    }

    public static ActionListener<Meet> getMeetListener() {
        return meetListener;
    }

    /**
     * layoutManager being non-null marks an active screen share. A second start while one is
     * active is ignored and posts nothing.
     */
    private void onScreenShareStarted(SessionProvider provider) {
        if (layoutManager != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }
        // Assumes the provider is a LayoutManager. Any other type throws ClassCastException.
        layoutManager = (LayoutManager) provider;
        MeetEventBus.post(new MeetEventBus.ScreenShareEvent(519));
    }

    private CameraManager.CameraFacing getMeetCallback() {
        return cameraPosition;
    }

    /**
     * Does nothing if no share is active, so a repeated stop posts only one event.
     */
    private void onScreenShareStopped(MeetError error) {
        if (layoutManager == null) {
            return;
        }
        layoutManager = null;
        MeetEventBus.post(new MeetEventBus.ScreenShareEvent(520));
        Log.i(TAG, "screenshareStopped: mIsPresenter={}", Boolean.valueOf(isPresenter));
        // Only the presenter may need to leave the floating view. isPresenter is cleared last, so
        // this check still sees the presenter value.
        if (isPresenter) {
            Log.i(TAG, "screenshareStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
        }
        // Error code 522 is the only one that shows the network toast.
        if (error != null && 522 == error.getErrorCode()) {
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    R.string.Unable_To_Screen_Share_Please_Check_Your_Network_Connectivity);
        }
        isPresenter = false;
    }

    public static boolean isAnnotatedActivity(Activity activity) {
        if (activity != null && activity.getClass().isAnnotationPresent(MeetAware.class))
            return true;
        return false;
    }

    private void setMeetCallback(CameraManager.CameraFacing cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * Requires getInstance() to be non-null. A precondition error or a null binder returns without
     * calling the callback.
     */
    public static void acceptToJoinCall(Context context, UserBinder binder, ResultCallback<Void> callback) {
        Log.i(TAG, "acceptToJoinCall: ");
        MeetError errorCode = getInstance().checkMeetPreconditions(null);
        if (errorCode != null) {
            return;
        }

        if (binder != null) {
            Meet meet = new MeetImpl(binder);
            getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    Log.i(TAG, "joinAudioCall: completed");
                    // The session is stored before navigating, so the meet page can find it when
                    // it opens.
                    CallSessionManager.getInstance().setSession(callSession);

                    // Navigate to meet page
                    Bundle args = new Bundle();
                    // The binder host is passed as the call peer.
                    args.putParcelable("call_peer_user", new UserImpl(binder.getHost()));
                    ActivityNavigator.navigateToMeet(context, meet, args);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", Integer.valueOf(errorCode), errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * These flags back the one-shot audio-on and video-on resets. Until this is called, those
     * resets do nothing.
     */
    private void setMeetFlags(MeetSettingsHolder.MeetFeatureFlags flags) {
        Log.i(TAG, "setMeetFlags(), flags={}", flags);
        audioHelper = flags;
    }

    private void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }

    private boolean isIgnoreEvents() {
        return ignoreEvents;
    }

    /**
     * The share methods below share one pattern. On success, the caller's callback runs before
     * onContentShared(). On failure, onContentShared() is not called.
     */
    private void shareAgentFiles(AgentDevice agent, FileEntry file, MeetCallback<Void> callback) {
        logInfo(TAG, "shareAgentFiles()");
        getFileShare().shareAgentFiles(agent, file, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareAgentFiles() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareAgentFiles() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private void shareBinderFiles(String binderId, List<BinderFile> files, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareBinderFiles(), binderId={}", binderId);
        getFileShare().shareBinderFiles(binderId, files, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareBinderFiles() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareBinderFiles() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Each value is written only when b.a.a.a.a.e_2.d returns false for it. A skipped value keeps
     * whatever was stored earlier, so a half-written pair is possible.
     */
    public static void saveLastCallInInfo(Context context, String location, String num) {
        SharedPreferences pref = context.getSharedPreferences("last_user", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (!b.a.a.a.a.e_2.d(location)) {
            editor.putString("last_call_in_location", location);
        }
        if (!b.a.a.a.a.e_2.d(num)) {
            editor.putString("last_call_in_num", num);
        }
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    private void shareExistedFile(MeetCallback<Void> callback) {
        logInfo(TAG, "shareExistedFile()");
        getFileShare().shareExistedFile(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareExistedFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareExistedFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private void shareGeoLocation(String path, String fileName, long width, long height, String thumbnailPath,
            Map<String, String> extras, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareGeoLocation(), path={}, fileName={}, width={}, height={}, thumbnailPath={}", path,
                fileName, width, height, thumbnailPath);
        getFileShare().shareGeoLocation(path, fileName, width, height, thumbnailPath, extras, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareGeoLocation() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareGeoLocation() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private MeetSessionCore getMeetSession() {
        return meetSession;
    }

    private void shareUrlFile(String url, String fileName, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareUrlFile(), url={}, fileName={}", url, fileName);
        getFileShare().shareUrlFile(url, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareUrlFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareUrlFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    private void switchToFullScreenIfNeeded() {
        // Switches to full screen when the floating view is shown, or when there is no overlay
        // permission to keep it, and only while a meet is still in progress.
        if ((FloatingMeetController.getInstance().isFloating()
                || !AppUtils.hasOverlayPermission(BinderAppManager.getAppContext())) && isMeetInProgress()) {
            // Relies on isMeetInProgress() having just found a session on the shared instance.
            getMeetSession().log(TAG, "onScreenShareStopped need switch to FullScreen ");
            FloatingMeetController.getInstance().switchToFullScreen();
        }
    }

    private void shareVideoFile(MediaPicker.MediaPickResult result, MeetCallback<Void> callback) {
        logInfo(TAG, "shareVideoFile() " + result);
        // result must be non-null, because its paths are read before anything is shared.
        getFileShare().shareVideoFile(result.filePath, result.thumbnailPath, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                logInfo(TAG, "shareVideoFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                onContentShared();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareVideoFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

}
