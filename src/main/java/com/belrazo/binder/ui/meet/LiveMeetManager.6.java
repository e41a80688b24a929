package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.TelephonyNumber;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.call.session.CallController;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.bluetooth.CoreSession;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.message.Request;
import com.belrazo.isdk.message.Response;
import com.belrazo.isdk.message.ResponseData;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.ConnectionController;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingHost;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.RoomController;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the live meet session: audio, video, chat and file sharing,
// and reacts when the app moves to background or foreground.
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {
    private ForegroundTracker commonUi;

    public void stopScreenShareService() {
        Log.d(TAG, "stopScreenShareService()");
        // The screen share service is stopped only on API 29 and above; on older versions this
        // only logs.
        if (Build.VERSION.SDK_INT >= 29) {
            Intent intent = new Intent(BinderAppManager.getAppContext(), ScreenShareService.class);
            BinderAppManager.getAppContext().stopService(intent);
        }
    }

    public interface AudioJoinCallback {
        void onError(MeetError error);

        void onSuccess();
    }

    private static final String TAG = "LiveMeetManager";

    public enum JoinStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    /**
     * Without a session the tone is dropped with a warning.
     */
    public void sendDtmf(char c) {
        if (getMeetSession() != null) {
            getMeetSession().sendDtmfCode(c);
        } else {
            Log.w(TAG, "sendDtmfCode: session provider is invalid");
        }
    }

    private AudioCallController audioCallManager;

    private boolean cobrowseActive = false;

    private HashMap<String, ConnectionController.ParticipantEntry> participantAudio = new HashMap<>();

    private AtomicInteger requestCounter = new AtomicInteger(0);

    private VideoView videoView;
    /**
     * Thumbnails start collapsed until a background transition records the real mode.
     */
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode =
            MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    private DeviceManager audioProvider;

    private ParticipantList chatSession;

    private MeetContentController filePresenter;
    private List<Tag> binderFiles;

    private boolean audioEnabled;

    private boolean audioEnabled2;

    private boolean stateFlag;

    private boolean pendingFlag;

    private MeetingUi coBrowse;

    private CoreSession audioRouter;

    /**
     * "audio" is the value of Context.AUDIO_SERVICE.
     */
    private AudioManager audioManager =
            (AudioManager) BinderAppManager.getAppContext().getSystemService("audio");

    private boolean ignoreEvents;

    private PowerManager.WakeLock wakeLock;

    private long joinTime = 0L;

    private MeetSettingsHolder.MeetFeatureFlags audioHelper;

    private CameraManager.CameraFacing cameraPosition;

    @Override
    public void onBecameBackground() {
        logInfo(TAG, "onBecameBackground()");
        VideoView view = videoView;
        if (view != null) {
            // The current thumbnail layout is saved so onBecameForeground can restore it after
            // video is rejoined.
            thumbsMode = view.getViewMode();
        }
        // Video is left while in background. The camera facing is saved only when this user's own
        // video was on, so only that case reopens the camera later.
        if (isVideoJoined()) {
            if (isMyVideoOn()) {
                saveCameraFacing(getCameraFacing());
                setVideoOnBeforeBackground(true);
            }
            leaveVideo();
        }
    }

    @Override
    public void onBecameForeground(Activity activity) {
        logInfo(TAG, "onBecameForeground()");
        // Video is rejoined if it is enabled or was on before going to background, but never when
        // it is already joined.
        if ((isVideoEnabled() || wasVideoOnBeforeBackground()) && !isVideoJoined()) {
            joinVideo(
                    new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            // The camera is reopened only if it was on before and a facing was
                            // saved. The flag is cleared right after the request is made, without
                            // waiting for the camera result.
                            if (wasVideoOnBeforeBackground() && getSavedCameraFacing() != null) {
                                turnOnMyVideo(
                                        getSavedCameraFacing(),
                                        new MeetCallback<Void>() {
                                            @Override
                                            public void onFailed(MeetError error) {
                                                Log.e(
                                                        TAG,
                                                        "Reopen camera failed after switching from background");
                                            }

                                            @Override
                                            public void onCompleted(Void aVoid) {}
                                        });
                                setVideoOnBeforeBackground(false);
                            }
                            // The saved layout is applied even when the camera was not reopened.
                            if (videoView != null) {
                                videoView.setViewMode(thumbsMode);
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e(
                                    TAG,
                                    "joinVideo() after switching back from background, errorCode={}, errorMessage={}",
                                    Integer.valueOf(error.getErrorCode()),
                                    error.getErrorMessage());
                        }
                    });
        }
    }

    /**
     * With no session the callback receives null rather than an error. When linked, the Meet is
     * built from the local session settings without a network call. Otherwise it is fetched, and
     * the fetch is skipped entirely if there is no callback.
     */
    public void getMeetObj(ResultCallback<Meet> callback) {
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        String meetId = getMeetSession().getSessionId();
        Log.i(TAG, "getMeetObj: meetId={}", meetId);
        if (ChatClientInternal.isLinked()) {
            if (callback != null) {
                callback.onCompleted(new MeetImpl(getMeetSession().getMeetSettings()));
            }
        } else {
            if (callback != null) {
                SessionManager.getInstance()
                        .fetchMeet(new AnonymousUserCallback(this, meetId, callback));
            }
        }
    }

    public void joinAudioCall(Meet myMeet, ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinAudioCall");
        // The call controller is created once and reused for every later join.
        if (audioCallManager == null) {
            audioCallManager = new CallController();
        }
        audioCallManager.joinCall(myMeet, callback);
    }

    public void joinAudioWithVoip(boolean mute, boolean useSpeaker, AudioJoinCallback callback) {
        logFormatted(TAG, "joinAudioWithVoip(), isMuted={}, speakOn={}", mute, useSpeaker);

        if (getMeetSession() == null) {
            Log.e(TAG, "Not in session, joinAudio failed!");
            if (callback != null) {
                callback.onError(MeetErrors.create(1));
            }
            return;
        }

        // A second join while VoIP is active counts as success, so callers can treat a repeated
        // join as a no-op even though it is logged as an error.
        if (getAudioProvider() != null) {
            Log.e(TAG, "Already joined voip, join voip failed!");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        Log.i(TAG, "joinAudio");
        try {
            getMeetSession()
                    .joinAudioWithVoip(
                            mute,
                            new ConnectionController.ConnectionListener() {

                                @Override
                                public void onParticipantsChanged(
                                        ConnectionController connectionController,
                                        List<MeetingParticipant> list) {
                                    // Speaker announcements are skipped while a call is in
                                    // progress.
                                    if (isInCall()) return;

                                    announceSpeakers(list);
                                }

                                @Override
                                public void onConnected(ConnectionController connectionController) {
                                    MeetEventBus.post(new MeetEventBus.ObjectEvent(1794));
                                }

                                @Override
                                public void onConnectionError(
                                        ConnectionController connectionController, MeetError error) {
                                    Log.e(TAG, "onAudioLeft and error is " + error);
                                    // Clearing the provider here lets a later joinAudioWithVoip
                                    // pass the already-joined check and connect again.
                                    audioProvider = null;
                                    MeetEventBus.ObjectEvent objectEvent =
                                            new MeetEventBus.ObjectEvent(1795);
                                    objectEvent.payload = error;
                                    MeetEventBus.post(objectEvent);
                                }

                                @Override
                                public void onStreamsChanged(
                                        ConnectionController connectionController,
                                        List<ConnectionController.ParticipantEntry> participants) {
                                    if (participants == null) {
                                        return;
                                    }
                                    // Entries are keyed by participant id, so a newer entry for
                                    // the same participant replaces the older one. Nothing here
                                    // removes entries.
                                    for (ConnectionController.ParticipantEntry entry : participants) {
                                        participantAudio.put(
                                                entry.participant.getParticipantId(), entry);
                                    }
                                    // No event is posted for an empty update. The list is still
                                    // accepted, and nothing is stored.
                                    if (!participants.isEmpty()) {
                                        MeetEventBus.ObjectEvent event =
                                                new MeetEventBus.ObjectEvent(1797);
                                        event.setData(participants);
                                        MeetEventBus.post(event);
                                    }
                                }

                                @Override
                                public void onDisconnected(ConnectionController connectionController) {
                                    MeetEventBus.post(new MeetEventBus.ObjectEvent(1800));
                                }
                            },
                            new MeetCallback<ConnectionController>() {

                                @Override
                                public void onCompleted(ConnectionController connectionController) {
                                    logInfo(TAG, "joinAudioWithVoip() onCompleted");
                                    // The audio-on flag is reset on both success and failure, so
                                    // it never stays set after the join finishes.
                                    resetAudioOnFlag();
                                    // This assumes the controller handed back for a VoIP join is a
                                    // DeviceManager; any other type would throw here.
                                    audioProvider = (DeviceManager) connectionController;
                                    MeetEventBus.post(new MeetEventBus.ObjectEvent(1794));

                                    final MeetSessionControllerImpl sessionProvider =
                                            (MeetSessionControllerImpl)
                                                    ActionListenerManager.getInstance()
                                                            .getObject(
                                                                    getMeetId(),
                                                                    "MeetSessionController");
                                    // Any earlier audio router is released before a new one is
                                    // created, so a repeated successful join leaves only one
                                    // router holding audio resources.
                                    if (audioRouter != null) {
                                        audioRouter.release();
                                    }
                                    audioRouter =
                                            new CoreSession(
                                                    BinderAppManager.getAppContext(),
                                                    true,
                                                    AppUtils.hasTelephony(
                                                            BinderAppManager.getAppContext()));

                                    // The proximity sensor listener is attached when no session
                                    // controller is registered under this meet id. It is also
                                    // attached when that controller's config enables proximity
                                    // monitoring. The listener is on by default and off only when
                                    // the config turns it off.
                                    if (sessionProvider == null
                                            || sessionProvider
                                                    .getMeetSessionConfig()
                                                    .isProximityMonitoringEnabled()) {
                                        audioRouter.setSensorListener(LiveMeetManager.this);
                                    }

                                    audioRouter.setScoStateListener(
                                            new CoreSession.ScoStateListener() {
                                                @Override
                                                public void onStateChanged(int state) {
                                                    logToMeetSdk("SCO Audio state updated: " + state);
                                                }
                                            });

                                    // Speaker state is applied before the caller is told of
                                    // success. When the speaker is off, audio routing is also
                                    // disabled, so output is not moved away from the earpiece.
                                    audioRouter.setSpeakerOn(useSpeaker);
                                    if (!useSpeaker) {
                                        audioRouter.setAudioRoutingEnabled(false);
                                    }

                                    // Success is reported only after the audio router is fully
                                    // configured.
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(TAG, "joinAudioWithVoip failed and error=" + error);
                                    logFormatted(
                                            TAG, "joinAudioWithVoip() onFailed, error={}", error);
                                    resetAudioOnFlag();
                                    if (callback != null) {
                                        callback.onError(error);
                                    }
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void turnOnMyVideo(
            CameraManager.CameraFacing videoCaptureSource, final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        logFormatted(TAG, "turnOnMyVideo(), videoCaptureSource={}", videoCaptureSource);
        // The same two failure codes are used by turnOffMyVideo: one when there is no session, and
        // one when video has not been joined.
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOnMyVideo,  mSessionProvider is null");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

        if (getVideoProvider() == null) {
            Log.e(TAG, "Has not joined video yet!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(1296));
            }
            return;
        }

        final RoomController io = getVideoProvider();
        if (io != null) {
            io.getCameraManager()
                    .switchCamera(
                            videoCaptureSource,
                            new MeetCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {
                                    Log.i(TAG, "turnOnMyVideo successfully!");
                                    logInfo(TAG, "turnOnMyVideo() onCompleted");
                                    MeetEventBus.EntityEvent entityEvent =
                                            new MeetEventBus.EntityEvent(1032);
                                    entityEvent.payload = Boolean.TRUE;
                                    MeetEventBus.post(entityEvent);
                                    if (callback != null) {
                                        callback.onCompleted(null);
                                    }
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(
                                            TAG,
                                            "turnOnMyVideo failed and error code is "
                                                    + error.getErrorCode()
                                                    + ", error message is "
                                                    + error.getErrorMessage());
                                    logFormatted(TAG, "turnOnMyVideo() onFailed, error={}", error);
                                    audioEnabled2 = false;
                                    if (callback != null) {
                                        callback.onFailed(error);
                                    }
                                }
                            });
            // Set once the camera switch has been requested, not when it completes. The onFailed
            // handler above sets it back to false, so after a failure it ends up false only if
            // that handler runs after this line.
            audioEnabled2 = true;
        }
    }

    public void turnOffMyVideo(final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOffMyVideo begin");
        logInfo(TAG, "turnOffMyVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
            // The video-on flag is cleared even when turning off fails early, so the local state
            // reads as off.
            audioEnabled2 = false;
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

        if (getVideoProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, Has not joined video yet!");
            audioEnabled2 = false;
            if (callback != null) {
                callback.onFailed(MeetErrors.create(1296));
            }
            return;
        }

        // The callback is handed to stopVideo and reports its result. The flag and the off event
        // are updated immediately, without waiting for it.
        getVideoProvider().getCameraManager().stopVideo(callback);
        audioEnabled2 = false;
        MeetEventBus.EntityEvent entityEvent = new MeetEventBus.EntityEvent(1032);
        entityEvent.payload = Boolean.FALSE;
        MeetEventBus.post(entityEvent);
        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    /**
     * Returns an empty string when there is no session, so callers can compare without a separate
     * session check.
     */
    public String getMeetId() {
        if (getMeetSession() == null) {
            return "";
        }
        return getMeetSession().getSessionId();
    }

    /**
     * An empty string means either no session or no live session yet.
     */
    public String getHostId() {
        if (getMeetSession() == null) {
            return "";
        }
        LiveSessionInteractor interactor = getMeetSession().getLiveSession();
        if (interactor != null) {
            return interactor.getHostId();
        }
        return "";
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void fetchSessionInfo(ResultCallback<Void> callback) {
        // A session must exist before this is called, because the session is used without a check.
        // If there is no live session, the callback is never invoked.
        LiveSessionInteractor interactor = getMeetSession().getLiveSession();
        if (interactor != null) {
            interactor.fetchSessionInfo(callback);
        }
    }

    /**
     * Without a session this only logs; there is no callback to report the failure.
     */
    public void setHostTo(MeetingParticipant participant) {
        logFormatted(TAG, "setHostTo(), participant={}", participant);
        if (getMeetSession() == null) {
            Log.e(TAG, "setHostTo failed for session provider is null!");
            return;
        }
        Log.i(TAG, "set host to " + participant);
        getMeetSession().setHostTo(participant);
    }

    /**
     * Builds a new flag set on every call rather than editing the current one.
     */
    public void setMeetOptions(boolean primaryEnabled, boolean secondaryEnabled) {
        MeetSettingsHolder.MeetFeatureFlags options = new MeetSettingsHolder.MeetFeatureFlags();
        options.primaryEnabled = primaryEnabled;
        // The second option is forced off when it is restricted and not allowed
        if (getInstance().isOptionRestricted() && !MeetFeatureFlags.isSecondaryAllowed()) {
            options.secondaryEnabled = false;
        } else {
            options.secondaryEnabled = secondaryEnabled;
        }
        applyMeetSettings(options);
    }

    public void getMeetTelConf(String sessionKey, ResultCallback<List<TelephonyNumber>> callback) {
        // An empty key returns at once, without calling back.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "getMeetTelConf(), <sessionKey> cannot be empty!");
            return;
        }
        ApiClient client = SessionManager.getApiClient();
        if (client != null) {
            Request request = new Request("READ_ORG_TELEPHONY_DOMAIN");
            // Each request gets a fresh random id.
            request.setRequestId(UUID.randomUUID().toString());
            Log.i(TAG, "getMeetTelConf(), req={}", request);
            client.sendRequest(
                    request,
                    new ApiClient.ResponseListener() {
                        @Override
                        public void onResponse(Response response, String requestId) {
                            Log.i(TAG, "getMeetTelConf(), response={}", response);
                            if (response.getType() == Response.Type.SUCCESS) {
                                ResponseData data = response.getData();
                                if (data != null) {
                                    String telConf = data.getString("telephone_conf");
                                    if (!StringUtils.isEmpty(telConf)) {
                                        try {
                                            JSONObject object = new JSONObject(telConf);
                                            List<TelephonyNumber> list = new ArrayList<>();
                                            // Each entry's is_default and location are optional
                                            // and default to false and an empty string. The number
                                            // field is required: a missing number throws
                                            // JSONException, so the caller receives null for the
                                            // whole list instead of a partial one.
                                            JSONArray array = (JSONArray) object.opt("numbers");
                                            for (int i = 0; i < array.length(); i++) {
                                                TelephonyNumber number = new TelephonyNumber();
                                                JSONObject item = array.optJSONObject(i);
                                                number.setDefault(item.optBoolean("is_default"));
                                                number.setLocation(item.optString("location"));
                                                number.setNumber(item.getString("number"));
                                                list.add(number);
                                            }
                                            // Returning here keeps the fallback null result below
                                            // from being sent as well.
                                            if (callback != null) {
                                                callback.onCompleted(list);
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            if (callback != null) {
                                                callback.onCompleted(null);
                                            }
                                            return;
                                        }
                                    }
                                }
                                // A successful response with no data or an empty telephone_conf is
                                // reported as a null list, not as an error.
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            } else {
                                // Only a non-success response goes to onError, carrying the
                                // server's code and message.
                                if (callback != null) {
                                    callback.onError(
                                            response.getErrorCode(), response.getErrorMessage());
                                }
                            }
                        }
                    });
        } else {
            Log.e(TAG, "Binder SDK is not ");
        }
    }

    public void joinChat() {
        logInfo(TAG, "joinChat()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Session not joined and join chat failed!");
            return;
        }
        // A second join is ignored. Since there is no callback, the caller gets no signal either
        // way.
        if (chatSession != null) {
            Log.e(TAG, "Already joined chat and join chat failed!");
            return;
        }
        try {
            getMeetSession()
                    .joinChat(
                            new ParticipantList.ParticipantListener() {
                                @Override
                                public void onParticipantsAdded(
                                        ParticipantList participantList,
                                        List<RosterEntry> participants) {
                                    MeetEventBus.DataEvent event = new MeetEventBus.DataEvent(2060);
                                    event.payload = participants;
                                    MeetEventBus.post(event);
                                }

                                @Override
                                public void onParticipantsRemoved(
                                        ParticipantList participantList,
                                        List<RosterEntry> participants) {
                                    // The counter goes up once for every entry in every removal
                                    // event.
                                    if (participants != null) {
                                        for (RosterEntry entry : participants) {
                                            entry.join();
                                            requestCounter.incrementAndGet();
                                        }
                                    }

                                    MeetEventBus.DataEvent event = new MeetEventBus.DataEvent(2058);
                                    event.payload = participants;
                                    MeetEventBus.post(event);
                                }
                            },
                            new MeetCallback<ParticipantList>() {

                                @Override
                                public void onCompleted(ParticipantList dataPipe) {
                                    Log.i(TAG, "Join chat successfully!");
                                    logInfo(TAG, "joinChat() onCompleted");
                                    // The session is stored only on success. After a failure it
                                    // stays null, so joinChat can be called again.
                                    chatSession = dataPipe;
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(
                                            TAG,
                                            "Join chat failed and error code is "
                                                    + error.getErrorCode()
                                                    + ", error message is "
                                                    + error.getErrorMessage());
                                    logFormatted(TAG, "joinChat() onFailed, error={}", error);
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void joinFileShare(final MeetCallback<Void> callback) {
        Log.d(TAG, "joinFileShare start");
        logInfo(TAG, "joinFileShare()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Join file presenting failed for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

        // An existing file share counts as success. A server log entry records the repeated join.
        if (getFileShare() != null) {
            Log.w(TAG, "Join file presenting failed for has joined file presenting already!");
            getMeetSession().postServerLog(TAG, "joinFileShare start, filePresentingProvider isn't null");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        try {
            getMeetSession()
                    .joinFilePresenting(
                            new MeetingHost.MeetingHostListener() {
                                @Override
                                public void onHostReady(MeetingHost meetingHost) {
                                    // The stored controller is dropped before the host-ready event
                                    // is posted, so listeners of that event see it as cleared.
                                    filePresenter = null;
                                    MeetEventBus.post(new MeetEventBus.QuadEvent(518));
                                }
                            },
                            new MeetCallback<MeetingHost>() {

                                @Override
                                public void onCompleted(MeetingHost meetingHost) {
                                    Log.i(TAG, "Join file presenting successfully!");
                                    // This assumes the host is a MeetContentController. Content,
                                    // recording and chat-filter listeners are all attached before
                                    // the caller is told of success.
                                    filePresenter = (MeetContentController) meetingHost;
                                    filePresenter.addContentListener(shareEventsListener);
                                    meetingHost.getAnnotator().addListener(recordingListener);
                                    filePresenter.setChatContentFilteredListener(
                                            new OnChatContentFilteredListener() {
                                                @Override
                                                public void onChatContentFiltered(
                                                        ChatContent content, ChatContentFilter filter) {
                                                    // Rejected content is reported to the filter before
                                                    // the alert is shown. The alert is still shown when
                                                    // there is no filter to tell.
                                                    if (!AppUtils.isContentTypeAccepted(content)) {
                                                        if (filter != null) {
                                                            filter.handle(false);
                                                        }

                                                        MXAlertDialog.showAlert(
                                                                BinderAppManager.getAppContext(),
                                                                BinderAppManager.getLocalizedString(
                                                                        R.string.file_type_not_allowed),
                                                                new MXAlertDialog.AlertCallback() {
                                                                    @Override
                                                                    public void onDismiss() {}
                                                                });
                                                    } else if (filter != null) {
                                                        filter.handle(true);
                                                    }
                                                }
                                            });
                                    if (callback != null) {
                                        callback.onCompleted(null);
                                    }
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(
                                            TAG,
                                            "Join file presenting failed and error code is "
                                                    + error.getErrorCode()
                                                    + ", error message is "
                                                    + error.getErrorMessage());
                                    if (callback != null) {
                                        callback.onFailed(error);
                                    }
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
