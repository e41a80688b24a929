package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.voip.VoipSession;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingHost;
import com.belrazo.meetsdk.MeetingPanel;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.audio.AudioSession;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.rtc.AudioStream;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.AppStateMonitor;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;
import com.belrazo.util.MessageFormatter;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide holder of the live meet. It is created once by init and relays SDK roster, role,
 * expiry, content and annotation callbacks onto MeetEventBus.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {

    private static volatile LiveMeetManager instance;

    private static ActionListener<Meet> meetListener;

    private AudioCallController audioCallManager;
    private MeetSessionListener activeSession;
    private LiveSessionInteractor.SaveFilesListener meetActionListener;

    private Toast toast;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    public interface JoinResultCallback {
        void onMeetIdReady(String meetId);

        void onError(int errorCode, String msg);
    }

    public interface JoinListener {
        void onJoinStatus(JoinStatus joinStatus);

        void onJoinCompleted(String error);

        void onError(int errorCode, String message);
    }

    /**
     * Filled once in the static block, so the list holds the float view's simple name before any
     * instance exists.
     */
    private static final List<String> floatViewClassNames = new ArrayList<>();

    static {
        floatViewClassNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    private boolean sensorRegistered;

    private boolean audioEnabled;
    /**
     * Both expiry flags start false and are only ever set to true here, so each notification fires
     * at most once per manager.
     */
    private boolean meetExpiredNotified = false;

    private boolean backgrounded;
    private boolean ignoreEvents;

    private MeetSessionCore meetSession;

    private ChatSession chatSession;

    private MeetContentController filePresenter;

    private VideoManager videoProvider;

    private AudioManager audioManager = (AudioManager) BinderAppManager.getAppContext().getSystemService("audio");

    private AudioSession audioProvider;

    private VoipSession audioRouter;

    private ScreenShareSession screenShare;

    private CameraManager.CameraFacing cameraPosition;

    private MeetSettingsHolder.MeetFeatureFlags audioHelper;

    private boolean connected;
    private boolean pendingRejoin;

    // CoBrowsing
    private MeetingUi coBrowse;
    private boolean cobrowseActive = false;

    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private HashMap<String, AudioStream> participantAudio = new HashMap<>();
    private Object lock = new Object();

    private AtomicInteger requestCounter = new AtomicInteger(0);
    private boolean meetWillExpireNotified = false;
    private boolean isReconnectingFlag = false;
    private boolean autoRejoinDisabled = false;
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    private Map<String, List<String>> allowedOrgUsers = new HashMap<String, List<String>>();

    private VideoView videoView;

    /**
     * Turns meeting SDK callbacks into MeetEventBus events so UI parts can react without holding
     * the SDK listener.
     */
    private MeetingSdk.MeetingSdkListener rosterEventsListener = new MeetingSdk.MeetingSdkListener() {
        @Override
        public void onParticipantUpdated(MeetingSdk meetingSdk, MeetingParticipant participant) {
            Log.d("mSessionEventsListener", "onRosterUpdate RosterID=" + participant.getParticipantId() + ", the audio status is " + participant.getAudioState());
            MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1026);
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            event.entity = (rosterParticipant);
            MeetEventBus.post(event);
            // Every roster change re-evaluates whether to join or leave video before the video
            // view is updated.
            checkToJoinOrLeaveVideo();
            // The video view is optional. Roster changes are still posted on the bus when it is
            // absent.
            if (getVideoView() != null) {
                getVideoView().updateParticipant(rosterParticipant);
                getVideoView().updateParticipantAudio(rosterParticipant);
            }
            if (participant.isMyself() && participant.getAudioState() != MeetingParticipant.AudioState.None
                    && participant.getTelephonyState() != MeetingParticipant.TelephonyState.None) {
                //使用电话功能加入meet之后，退出meet的语音
                logToMeetSdk("Quit audio because of telephony joined");
                LiveMeetManager.getInstance().leaveAudio(null);
            }
            // The audio state is announced after any telephony-driven audio leave above, so it
            // reflects the roster as reported.
            announceAudioState(rosterParticipant);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            MeetEventBus.ValueEvent event = new MeetEventBus.ValueEvent(267);
            event.payload = connected;
            MeetEventBus.post(event);
        }

        @Override
        public void onSessionStateChanged(MeetingSdk meetingSdk, MeetingSdk.SessionState sessionState) {
            MeetEventBus.EmptyEvent e = new MeetEventBus.EmptyEvent(1281);
            e.setData(sessionState);
            MeetEventBus.post(e);
        }

        @Override
        public void onParticipantJoined(MeetingSdk meetingSdk, MeetingParticipant participant) {
            Log.d("mSessionEventsListener", "onRosterEnter RosterID=" + participant.getParticipantId());
            MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1025);
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            event.entity = rosterParticipant;
            MeetEventBus.post(event);
            checkToJoinOrLeaveVideo();
            notifyPeerJoined(rosterParticipant);
            if (getVideoView() != null) {
                getVideoView().addParticipant(rosterParticipant);
            }
            if (participant != null) {
                String rosterId = rosterParticipant.getUniqueId();
                // A participant with an empty unique id is not reported as invited, but the roster
                // event and the video view update above have already happened.
                if (TextUtils.isEmpty(rosterId)) {
                    return;
                }
                // When allowedOrgUsers has entries, only participants listed under their org reach
                // the invited-users listener. A participant with no org is looked up under
                // "key_no_org". An empty map lets every participant through.
                if (allowedOrgUsers != null && !allowedOrgUsers.isEmpty()) {
                    String orgId = rosterParticipant.getOrgId();
                    if (TextUtils.isEmpty(orgId)) {
                        orgId = "key_no_org";
                    }
                    ArrayList<String> users = (ArrayList<String>) allowedOrgUsers.get(orgId);
                    if (users == null || !users.contains(rosterId)) {
                        return;
                    }
                }
                // The invited-users listener is reached through the MeetSession stored for the
                // current meet id. Without one, nothing is reported.
                MeetSession meetSession = (MeetSession) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null) {
                    MeetSessionImpl meetSessionImpl = (MeetSessionImpl) meetSession;
                    if (meetSessionImpl.getOnUsersInvitedEventListener() != null) {
                        User user = new UserImpl(rosterParticipant);
                        meetSessionImpl.getOnUsersInvitedEventListener().onEvent(Arrays.asList(user));
                    }
                }
            }
        }

        @Override
        public void onParticipantLeft(MeetingSdk meetingSdk, MeetingParticipant participant) {
            MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1027);
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            event.entity = (rosterParticipant);
            MeetEventBus.post(event);
            checkToJoinOrLeaveVideo();
            notifyPeerLeft(rosterParticipant);
            if (getVideoView() != null) {
                getVideoView().removeParticipant(rosterParticipant);
            }
        }

        @Override
        public void onFeatureStarted(MeetingSdk meetingSdk, MeetingSdk.FeatureType featureType) {
            if (featureType == MeetingSdk.FeatureType.ScreenShare) {
                checkToJoinScreenShare();
            } else if (featureType == MeetingSdk.FeatureType.FilePresenting) {
                checkToJoinFileShare(null);
            } else if (featureType == MeetingSdk.FeatureType.CoBrowse) {
                checkToJoinCoBrowse();
            }
        }

        @Override
        public void onFeatureStopped(MeetingSdk meetingSdk, MeetingSdk.FeatureType featureType) {
            if (featureType == MeetingSdk.FeatureType.ScreenShare) {
                // File presenting has no stop branch here. Only screen share and co-browse stops
                // are handled.
                MeetEventBus.post(new MeetEventBus.QuadEvent(520));
            } else if (featureType == MeetingSdk.FeatureType.CoBrowse) {
                // A stopped co-browse goes through the same path as a co-browse error, here with
                // no error.
                onCobrowseStopped(null);
            }
        }

        @Override
        public void onReconnecting(MeetingSdk meetingSdk) {
            // isReconnectingFlag is set here and cleared on reconnect, end or pause, so it
            // reflects only the latest connection attempt.
            isReconnectingFlag = true;
            MeetEventBus.post(new MeetEventBus.ValueEvent(265));
            Log.w("LiveMeetManager", "onSessionStartReconnecting");
            FloatingMeetController.get().showReconnecting();
        }

        @Override
        public void onReconnected(MeetingSdk meetingSdk) {
            Log.i("LiveMeetManager", "onSessionReconnected");
            isReconnectingFlag = false;
            MeetEventBus.post(new MeetEventBus.ValueEvent(264));
            FloatingMeetController.get().reset();
            // After a reconnect, screen sharing is rejoined only while still in the meet and when
            // no screen share session is held, so an existing one is not joined twice.
            if (LiveMeetManager.this.isInMeet() && LiveMeetManager.this.getScreenShare() == null) {
                checkToJoinScreenShare();
            }
            RosterParticipant participant = LiveMeetManager.this.getMyRoster();
            if (participant != null && participant.isInTelephonySession() && LiveMeetManager.this.getHostRoster() == null) {
                Board binder = LiveMeetManager.this.getBinder();
                if (binder != null) {
                    BinderMember owner = binder.getOwner();
                    if (owner != null && owner.isMyself()) {
                        reclaimHost(null);
                    }
                }
            }
        }

        @Override
        public void onMeetingEnded(MeetingSdk meetingSdk) {
            Log.d("LiveMeetManager", "onSessionEnded");
            isReconnectingFlag = false;
            FloatingMeetController.get().reset();
            MeetEventBus.post(new MeetEventBus.ValueEvent(257));
            // An ended meet runs cleanup, while a paused meet below calls quitMeet. Both first
            // reset the floating view or the reconnect flag.
            cleanup();
        }

        @Override
        public void onMeetingPaused(MeetingSdk meetingSdk) {
            isReconnectingFlag = false;
            MeetEventBus.post(new MeetEventBus.ValueEvent(266));
            quitMeet(null);
        }
    };

    /**
     * Role changes are posted as bus events. The log lines read isPresenter and isHost at the time
     * of the callback.
     */
    private MeetSessionModel.RoleListener presenterEventsListener = new MeetSessionModel.RoleListener() {
        @Override
        public void onPresenterChanged() {
            Log.d("LiveMeetManager", "onPresenterChanged isPresenter=" + isPresenter());
            MeetEventBus.post(new MeetEventBus.EntityEvent(1028));
        }

        @Override
        public void onHostChanged() {
            Log.d("LiveMeetManager", "onHostChanged isHost=" + isHost());
            MeetEventBus.post(new MeetEventBus.EntityEvent(1034));
        }
    };

    /**
     * Handles meet time limits: a one-time warning under five minutes left, and ending the meet on
     * expiry when host.
     */
    private MeetSessionModel.MeetExpiryListener sessionEventsListener = new MeetSessionModel.MeetExpiryListener() {
        @Override
        public void onSessionUpToDate(MeetingSdk meetingSdk) {
            Log.d("LiveMeetManager", "onSessionUpToDate");
        }

        @Override
        public void onMeetExpired(MeetingSdk meetingSdk) {
            // The expiry listeners are told only once for this manager, because
            // meetExpiredNotified is never cleared here. Ending the meet below still runs on every
            // onMeetExpired while this user is host.
            if (isHost() && !meetExpiredNotified) {
                long meetLimit = UsageLimitUtils.getHostMeetLimitMillis();
                MeetSessionImpl session = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (session != null) {
                    if (session.getOnMeetExpiredEventListener() != null) {
                        // The limit is narrowed to int before dividing, so the listener receives
                        // whole minutes: 3,600,000 ms becomes 3,600,000 / 60,000 = 60.
                        session.getOnMeetExpiredEventListener().onEvent(((int) meetLimit) / (1000 * 60));
                    }
                }
                if (BinderSettings.getMeetEventListener() != null) {
                    BinderSettings.getMeetEventListener().notifyMeetExpired(getMeetId(), meetLimit);
                }
                meetExpiredNotified = true;
            }
            if (isHost()) {
                endMeetIfHost(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i("LiveMeetManager", "End meet because of expiration successfully!");
                        MeetEventBus.post(new MeetEventBus.ValueEvent(257));
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e("LiveMeetManager", "End meet because of expiration failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    }
                });
            }
        }

        @Override
        public void onMeetWillExpire(MeetingSdk meetingSdk, long elapsedMillis) {
            long meetLimit = 0;
            if (!isHost()) {
                meetLimit = UsageLimitUtils.getMeetLimitMillis();
            } else {
                meetLimit = UsageLimitUtils.getHostMeetLimitMillis();
            }
            // A zero limit returns here, so no warning is computed. A non-host limit is still
            // looked up, but the host check below means only a host is ever warned.
            if (meetLimit == 0) {
                return;
            }
            // Example: a 3,600,000 ms limit with 3,400,000 ms elapsed leaves 200,000 ms. That is
            // under 300,000, so the warning fires, and MeetExpiredData gets 60 and 3 because
            // integer division truncates 3.33.
            long remainTime = meetLimit - elapsedMillis;
            // Notify once when less than five minutes remain
            if (isHost() && !meetWillExpireNotified && remainTime > 0 && remainTime < 1000 * 5 * 60) {
                MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null) {
                    if (meetSession.getOnMeetWillExpiredEventListener() != null) {
                        meetSession.getOnMeetWillExpiredEventListener().onEvent(new MeetExpiredData(meetLimit / (1000 * 60), remainTime / (1000 * 60)));
                    }
                }
                if (BinderSettings.getMeetEventListener() != null) {
                    BinderSettings.getMeetEventListener().notifyMeetWillExpire(getMeetId(), remainTime, meetLimit);
                }
                meetWillExpireNotified = true;
            }
        }

    };

    /**
     * Screen share pause and resume only show toasts. The reconnecting toast appears only while
     * still in a meet.
     */
    private final ScreenShareSession.StateListener screenShareStateListener = new ScreenShareSession.StateListener() {

        @Override
        public void onResumed(MeetingPanel panel) {
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    BinderAppManager.getLocalizedString(R.string.Screen_sharing_resumed));
        }

        @Override
        public void onPaused(MeetingPanel panel) {
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    BinderAppManager.getLocalizedString(R.string.Screen_sharing_paused));
        }

        @Override
        public void onStateIdle(MeetingPanel panel) {
        }

        @Override
        public void onReconnecting(MeetingPanel panel) {
            if (isInMeet()) {
                UiUtils.showToast(BinderAppManager.getAppContext(),
                        BinderAppManager.getLocalizedString(R.string.Connecting));
            }
        }
    };

    /**
     * A co-browse UI error is handled the same way as co-browse stopping.
     */
    private final MeetingUi.UiCallback cobrowseCallback = new MeetingUi.UiCallback() {

        @Override
        public void onError(MeetError error) {
            onCobrowseStopped(error);
        }
    };

    private Application application;
    private ForegroundTracker commonUi;
    private String currentMeetId = null;
    private long lastActionTime = 0;

    /**
     * Each content callback becomes one bus event with the host as first payload. The other
     * payloads depend on the callback.
     */
    private MeetContentController.ContentListener shareEventsListener = new MeetContentController.ContentListener() {
        @Override
        public void onContentAdded(MeetingHost host, Object obj) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(525);
            event.firstPayload = host;
            event.secondPayload = obj;
            MeetEventBus.post(event);
        }

        @Override
        public void onAnnotationChanged(MeetingHost host, RectF bounds, AnnotationType annotationType, boolean isSketching) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(523);
            event.firstPayload = host;
            event.secondPayload = bounds;
            event.thirdPayload = annotationType;
            event.fourthPayload = isSketching;
            MeetEventBus.post(event);
        }

        @Override
        public void onContentSelected(MeetingHost host) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(522);
            event.firstPayload = host;
            MeetEventBus.post(event);
        }

        @Override
        public void onContentUpdated(MeetingHost host, Object obj) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(526);
            event.firstPayload = host;
            event.secondPayload = obj;
            MeetEventBus.post(event);
        }

        @Override
        public void onContentOpened(MeetingHost host) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(521);
            event.firstPayload = host;
            MeetEventBus.post(event);
        }

        @Override
        public void onContentMoved(MeetingHost host, boolean fullFrame, RectF initialRect) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(527);
            event.firstPayload = host;
            event.secondPayload = fullFrame;
            event.thirdPayload = initialRect;
            MeetEventBus.post(event);
        }

        @Override
        public void onContentDeleted(MeetingHost host) {
            MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(524);
            event.firstPayload = host;
            MeetEventBus.post(event);
        }

        @Override
        public void onAllDone() {
            MeetEventBus.post(new MeetEventBus.QuadEvent(514));
        }


    };

    /**
     * Erasing and drawing changes post the same event code, so subscribers cannot tell them apart
     * by code alone. Tool changes use a separate code.
     */
    private Annotator.AnnotatorListener recordingListener = new Annotator.AnnotatorListener() {
        @Override
        public void onErasingChanged(Annotator annotator, boolean isErasing) {
            MeetEventBus.ProtectedEvent event = new MeetEventBus.ProtectedEvent(2306);
            event.payload = annotator;
            MeetEventBus.post(event);
        }

        @Override
        public void onDrawingChanged(Annotator annotator, boolean isDrawing) {
            MeetEventBus.ProtectedEvent event = new MeetEventBus.ProtectedEvent(2306);
            event.payload = annotator;
            MeetEventBus.post(event);
        }

        @Override
        public void onToolChanged(Annotator annotator, Annotator.AnnotationTool tool) {
            MeetEventBus.ProtectedEvent event = new MeetEventBus.ProtectedEvent(2305);
            event.payload = annotator;
            MeetEventBus.post(event);
        }
    };
    private long joinTime = 0;
    private List<Tag> binderFiles;

    /**
     * Any failure in this setup is only printed, so init still stores the instance even if later
     * steps such as SDK init or EventBus registration never ran.
     */
    protected LiveMeetManager(Application application) {
        this.application = application;
        try {
            AppStateMonitor.getInstance().init(this.application);
            AppStateMonitor.getInstance().addListener(new AppStateMonitor.AppStateListener() {
                @Override
                public void onAppStateChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onAppStateChanged isBackground=" + isBackground);
                    // App state changes are ignored when no meet is running or the user waits in
                    // the waiting room. Otherwise going to the background hides the floating view,
                    // and coming back shows it unless the activity is annotated.
                    if (!isMeetInProgress()) {
                        Log.w("LiveMeetManager", "onAppStateChanged there isn't Meet in progress");
                        return;
                    }
                    Log.d("LiveMeetManager", "onAppStateChanged isInWaitingRoom =" + isInWaitingRoom());
                    if (isInWaitingRoom()) {
                        return;
                    }
                    if (isBackground) {
                        FloatingMeetController.get().hide();
                    } else if (!isAnnotatedActivity(activity)) {
                        FloatingMeetController.get().show();
                    }
                }

                @Override
                public void onActivityChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onActivityChanged isBackground=" + isBackground);
                    // A null activity or a background switch carries nothing to show or hide, so
                    // it returns before any meet checks.
                    if (isBackground || activity == null) {
                        return;
                    }
                    if (!isMeetInProgress()) {
                        return;
                    }
                    if (isInWaitingRoom()) {
                        return;
                    }
                    if (isAnnotatedActivity(activity)) {
                        Log.d("LiveMeetManager", "onActivityChanged hideFloatView=");
                        FloatingMeetController.get().hide();
                    } else {
                        // On an activity switch the floating view is shown again only if it was
                        // already showing, so switching activities alone never brings it up.
                        if (FloatingMeetController.get().isShown()) {
                            Log.d("LiveMeetManager", "onActivityChanged showFloatView=");
                            FloatingMeetController.get().show();
                        }
                    }
                }
            });
            commonUi = ForegroundTracker.initialize(this.application);
            MeetingSdk.init(application);

            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(Application app) throws Exception {
        if (app == null) {
            throw new IllegalArgumentException("<app> must not be null!");
        }
        // Double-checked locking on the volatile field: only the first call creates the instance.
        // Later calls, even with a different Application, change nothing.
        if (instance == null) {
            synchronized (LiveMeetManager.class) {
                if (instance == null) {
                    instance = new LiveMeetManager(app);
                }
            }
        }
    }


    /**
     * A current UC call is checked before a meet ring, so either one alone counts as ringing.
     */
    public static boolean isAlreadyRinging() {
        if (UcCallManager.getInstance().getCurrentCall() != null) {
            Log.w("LiveMeetManager", "isAlreadyRinging: uc ringing");
            return true;
        }
        if (RingCallManager.getInstance().getLastRingCall() != null) {
            Log.w("LiveMeetManager", "isAlreadyRinging: meet ringing");
            return true;
        }
        return false;
    }

    private void postShareStateEvent() {
        MeetEventBus.post(new MeetEventBus.QuadEvent(517));
    }

    /**
     * Logging is a no-op before init or while no meet session exists, so it can be called from
     * anywhere.
     */
    public static void logToMeetSdk(String msg) {
        if (instance == null) {
            return;
        }
        MeetSessionCore jm = instance.getMeetSession();
        if (jm != null) {
            jm.postServerLog("LiveMeetManager", msg);
        }
    }

    /**
     * When this user is not host, this logs and returns without calling the listener, so callers
     * must not wait on it.
     */
    private void endMeetIfHost(MeetCallback<Void> listener) {
        if (!isHost()) {
            Log.e("LiveMeetManager", "end meet failed for no meet in progress or is not host");
            return;
        }
        Log.i("LiveMeetManager", "End meet begin");
        // Only reached when isHost() is true.
        endMeet(listener);
    }

    /**
     * Same rule as logToMeetSdk, but with a caller-chosen tag.
     */
    public static void logInfo(String tag, String msg) {
        if (instance == null) {
            return;
        }
        MeetSessionCore jm = instance.getMeetSession();
        if (jm != null) {
            jm.postServerLog(tag, msg);
        }
    }

    /**
     * Arguments are formatted into the message before posting. Nothing is formatted when there is
     * no instance or session.
     */
    public static void logFormatted(String tag, String msg, Object... args) {
        if (instance == null) {
            return;
        }
        MeetSessionCore jm = instance.getMeetSession();
        if (jm != null) {
            jm.postServerLog(tag, MessageFormatter.arrayFormat(msg, args).getMessage());
        }
    }

    /**
     * The join runs only after the capability check succeeds. On failure only joinListenerArg
     * hears the error, and audioJoinListenerArg is never called.
     */
    private void joinMeetWithCheck(String account, String meetId, boolean joinOptArg, JoinListener joinListenerArg, boolean excCapcheckArg, AudioJoinCallback audioJoinListenerArg) {
        UserCapInteractorImpl.getInstance().checkCaps(account, excCapcheckArg, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                joinMeet(account, meetId, joinOptArg, joinListenerArg, audioJoinListenerArg);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (joinListenerArg != null) {
                    joinListenerArg.onError(errorCode, errorMessage);
                }
            }
        });
    }

    public interface AudioJoinCallback {
        void onSuccess();

        void onError(MeetError meetError);
    }

}
