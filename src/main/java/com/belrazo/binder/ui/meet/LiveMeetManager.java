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
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MeetInfoCallback;
import com.belrazo.binder.lifecycle.ActivityTracker;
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
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingHost;
import com.belrazo.meetsdk.MeetingPanel;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.presenter.MeetContentController;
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
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.CallState;
import java.util.UUID;
import android.net.Uri;
import com.belrazo.binder.activity.MeetEventMessage;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.MeetConfigLoader;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.call.session.CallController;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.core.bluetooth.CoreSession;
import android.content.Intent;
import android.text.format.DateUtils;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.common.PrefsHelper;
import java.util.Iterator;
import android.os.Build;
import com.belrazo.meetsdk.ConnectionController;
import com.belrazo.meetsdk.RoomController;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.model.Call;
import org.greenrobot.eventbus.Subscribe;
import android.hardware.Sensor;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.MeetFile;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ForegroundTracker.ForegroundListener so onBackground and onForeground can quit and
 * rejoin video, and SensorEventListener so onSensorChanged can drive the proximity wake lock. Both
 * hooks are attached per meet: commonUi.addListener on each successful join, and
 * audioRouter.setSensorListener on a VoIP join.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {

    /**
     * The one shared instance; null until init runs. Before that, the static helpers that read it
     * (logInfo, logToMeetSdk, isMeetInProgress, isCurrentSession) return early or give false,
     * while getInstance simply returns null.
     */
    private static volatile LiveMeetManager instance;

    private static ActionListener<Meet> meetListener;

    /**
     * Created lazily as a CallController by prepareAudioCall or joinAudioCall and dropped by
     * cleanup, so each meet gets a fresh controller on first use.
     */
    private AudioCallController audioCallManager;
    /**
     * A join held back because a personal room had no host yet. While it is non-null the app-state
     * listener leaves the floating window alone, and executePendingSession runs its execute once
     * and clears it; cleanup drops it.
     */
    private MeetSessionListener activeSession;
    /**
     * Built once by registerMeetActionListener and cleared by cleanup, so the save-files listener
     * is built again for the next meet.
     */
    private LiveSessionInteractor.SaveFilesListener meetActionListener;

    /**
     * The toast last shown by showToast, kept so a visible one is not covered by another and so
     * cleanup can cancel it.
     */
    private Toast toast;

    /**
     * Fetched lazily by initWakeLock and nulled by cleanup.
     */
    private PowerManager powerManager;
    /**
     * Proximity wake lock created by initWakeLock; onSensorChanged acquires and releases it, and
     * cleanup releases it and drops the object.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Tracks the progress of joinVideo2 and quitVideo2. Only the Joining value is read, by
     * isVideoJoining, which keeps checkToJoinOrLeaveVideo from asking for a second join while one
     * is under way.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    /**
     * Holds the floating meet view's simple class name, filled once by the static block and handed
     * to the screen share provider by startScreenShare2.
     */
    private static final List<String> floatViewClassNames = new ArrayList<>();

    static {
        floatViewClassNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    private boolean sensorRegistered;

    private boolean audioEnabled;
    /**
     * One-shot guard so onMeetExpired reports to the session's expired listener and to the feature
     * flags only once while it stays set.
     */
    private boolean meetExpiredNotified = false;

    private boolean backgrounded;

    /**
     * The meet was ended by someone else or by the server; kept until the meet screen has finished
     * it (finishEndedMeet, onMeetQuit) or a new meet screen opens.
     */
    private boolean endedPassively;

    /**
     * The meet screen lets the host save the meet's shared files at the end (enableSavingFiles);
     * reset by cleanup.
     */
    private boolean savingFilesEnabled;
    /**
     * While true, the MeetEventMessage handler skips its 5001 handling; cleanup sets it back to
     * false.
     */
    private boolean ignoreEvents;

    /**
     * The joined meet; set only by the join success callbacks and nulled by cleanup. Most methods
     * check it first and fail with error 274 or 259, or return "", null, false or an empty list,
     * when it is null.
     */
    private MeetSessionCore meetSession;

    /**
     * The joined file-presenting controller; null until joinFileShare succeeds. The startShare*
     * methods join first when it is null, and quitFileShare2, endFilePresenting2 and a host-ready
     * signal drop it.
     */
    private MeetContentController filePresenter;

    /**
     * Non-null exactly while video is joined; isVideoActive is only this null check.
     */
    private VideoManager videoProvider;

    /**
     * The platform audio service, fetched once when the instance is built; restoreVoip puts it
     * into MODE_NORMAL before rejoining VoIP.
     */
    private AudioManager audioManager = (AudioManager) BinderAppManager.getAppContext().getSystemService("audio");

    private ScreenShareSession screenShare;

    /**
     * Camera facing saved by onBackground when my camera was on and reused by onForeground;
     * cleanup resets it to Front.
     */
    private CameraManager.CameraFacing cameraPosition;

    /**
     * Per-meet auto-join VoIP and auto-start video choices set by updateVideoConfig. While null,
     * isAutoJoinVoipEnabled and isAutoStartVideoEnabled fall back to MeetFeatureFlags; the reset
     * helpers only clear fields of an existing object, so after a reset the answer is false rather
     * than the MeetFeatureFlags default.
     */
    private MeetSettingsHolder.MeetFeatureFlags audioHelper;

    /**
     * Holds the telephony setting saved by prepareVideoSettings so that restoreMeetSettings can
     * put it back.
     */
    private boolean connected;
    private boolean pendingRejoin;

    // CoBrowsing
    private MeetingUi coBrowse;
    /**
     * True when this device started the co-browse, so onCobrowseStopped knows to check for a
     * switch to full screen and then clears it.
     */
    private boolean cobrowseActive = false;

    /**
     * Starts at Unspecified, and cleanup returns it there.
     */
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    /**
     * Monitor held by getHostRoster and getMyRoster around their reads of meetSession.
     */
    private Object lock = new Object();

    /**
     * Counts removed chat participant entries, one per entry in onParticipantsRemoved.
     * getConnectionCount reads it, and cleanup and resetRequestCounter zero it.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * One-shot guard so the under-five-minutes warning goes out once.
     */
    private boolean meetWillExpireNotified = false;
    /**
     * Set by onReconnecting and cleared by a reconnect, an end, a pause or cleanup; isReconnecting
     * exposes it.
     */
    private boolean isReconnectingFlag = false;
    /**
     * Set by setScreenShareHidden. While true, checkToJoinScreenShare and the failure path of
     * startScreenShare2 do not join the screen share, and a join that completes meanwhile is quit
     * at once.
     */
    private boolean autoRejoinDisabled = false;
    /**
     * Thumbnail layout saved in onBackground and restored after video rejoins in onForeground.
     */
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    /**
     * Invitees by org id, with members that have no org under "key_no_org", filled by
     * inviteToMeet3. When non-empty, onParticipantJoined reports only the listed joiners to the
     * invited-users listener. cleanup empties it.
     */
    private Map<String, List<String>> allowedOrgUsers = new HashMap<String, List<String>>();

    /**
     * The main video view, created by joinVideo2 when missing and detached from its owner view
     * before quitVideo2 or cleanup drops it.
     */
    private VideoView videoView;

    /**
     * Passed to every joinSession call. Turns SDK roster, connection, feature and lifecycle
     * callbacks into MeetEventBus events and video view updates, and re-checks video after each
     * roster change.
     */
    private MeetingSdk.MeetingSdkListener rosterEventsListener = new MeetingSdk.MeetingSdkListener() {
        @Override
        public void onParticipantUpdated(MeetingSdk meetingSdk, MeetingParticipant participant) {
            Log.d("mSessionEventsListener", "onRosterUpdate RosterID=" + participant.getParticipantId() + ", the audio status is " + participant.getAudioState());
            MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1026);
            // The cast assumes the SDK hands over RosterParticipant instances; any other type
            // throws ClassCastException here.
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            event.entity = (rosterParticipant);
            MeetEventBus.post(event);
            // Each roster change re-runs checkToJoinOrLeaveVideo, so the UI is asked to join or
            // leave video when the meet's video state and my camera disagree with what is joined.
            checkToJoinOrLeaveVideo();
            if (getVideoView() != null) {
                getVideoView().updateParticipant(rosterParticipant);
                getVideoView().updateParticipantAudio(rosterParticipant);
            }
            if (participant.isMyself() && participant.getAudioState() != MeetingParticipant.AudioState.None
                    && ((RosterParticipant) participant).isInTelephonySession()) {
                //使用电话功能加入meet之后，退出meet的语音
                logToMeetSdk("Quit audio because of telephony joined");
                // leaveAudio(null) releases the audio router and leaves the VoIP provider; when
                // both are already gone it does nothing, so repeated updates with the same state
                // are harmless.
                LiveMeetManager.getInstance().leaveAudio(null);
            }
            // Toasts only while recording and only for other participants' VoIP or telephony
            // changes; see announceAudioState.
            announceAudioState(rosterParticipant);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            MeetEventBus.ValueEvent event = new MeetEventBus.ValueEvent(267);
            // The connection flag travels as the event payload.
            event.payload = connected;
            MeetEventBus.post(event);
        }

        @Override
        public void onSessionStateChanged(MeetingSdk meetingSdk, MeetingSdk.SessionState sessionState) {
            MeetEventBus.EmptyEvent e = new MeetEventBus.EmptyEvent(1281);
            // The SDK session state travels as the event data.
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
            // The join toast shows only while recording; see notifyPeerJoined for the rest of its
            // rules.
            notifyPeerJoined(rosterParticipant);
            if (getVideoView() != null) {
                getVideoView().addParticipant(rosterParticipant);
            }
            if (participant != null) {
                // From here the joiner may be reported to the session's invited-users listener; an
                // empty unique id ends the handling.
                String rosterId = rosterParticipant.getUniqueId();
                if (TextUtils.isEmpty(rosterId)) {
                    return;
                }
                // With invite lists present, the joiner must be listed under its org. For example,
                // after inviteToMeet3 with members ["u1"], a joiner with no org id and unique id
                // "u1" is looked up under "key_no_org" and passes, while "u2" returns here. With
                // no lists, every joiner passes.
                if (allowedOrgUsers != null && !allowedOrgUsers.isEmpty()) {
                    String orgId = rosterParticipant.getOrgId();
                    if (TextUtils.isEmpty(orgId)) {
                        orgId = "key_no_org";
                    }
                    // The stored list is cast to ArrayList, so the lists put into allowedOrgUsers
                    // must be ArrayList instances for this cast to succeed.
                    ArrayList<String> users = (ArrayList<String>) allowedOrgUsers.get(orgId);
                    if (users == null || !users.contains(rosterId)) {
                        return;
                    }
                }
                // The app-level MeetSession registered under the current meet id with the key
                // "MeetSession"; when none is registered, nothing is reported.
                MeetSession meetSession = (MeetSession) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null) {
                    MeetSessionImpl meetSessionImpl = (MeetSessionImpl) meetSession;
                    if (meetSessionImpl.getOnUsersInvitedEventListener() != null) {
                        User user = new UserImpl(rosterParticipant);
                        // The joiner is wrapped as a UserImpl and passed as a one-element list.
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
            // A feature started in the meet makes this device join the matching sub-session.
            // checkToJoinScreenShare and checkToJoinFileShare each quit the other sub-session
            // first, while checkToJoinCoBrowse only posts an event.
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
                // A stopped screen share only posts 520 here; layoutManager is cleared by the
                // panel's own onStopped or onDisconnected through onScreenShareEnded.
                MeetEventBus.post(new MeetEventBus.QuadEvent(520));
            } else if (featureType == MeetingSdk.FeatureType.CoBrowse) {
                onCobrowseStopped(null);
            }
        }

        @Override
        public void onReconnecting(MeetingSdk meetingSdk) {
            // Read through isReconnecting. The floating view shows its reconnecting state until
            // onReconnected, an end or a pause resets it.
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
            // When the meet is still on and no screen share panel is held, a screen share is
            // joined again after reconnecting. checkToJoinScreenShare still skips this when the
            // session itself is screen sharing or the share is hidden.
            if (LiveMeetManager.this.isInMeet() && LiveMeetManager.this.getScreenShare() == null) {
                checkToJoinScreenShare();
            }
            RosterParticipant participant = LiveMeetManager.this.getMyRoster();
            if (participant != null && participant.isInTelephonySession() && LiveMeetManager.this.getHostRoster() == null) {
                Board binder = LiveMeetManager.this.getBinder();
                if (binder != null) {
                    Member owner = binder.getOwner();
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
            // Set before cleanup, which leaves endedPassively alone, so the meet screen can still
            // ask isEndedPassively afterwards and finish through finishEndedMeet.
            endedPassively = true;
            FloatingMeetController.get().reset();
            MeetEventBus.post(new MeetEventBus.ValueEvent(257));
            cleanup();
        }

        @Override
        public void onMeetingPaused(MeetingSdk meetingSdk) {
            isReconnectingFlag = false;
            MeetEventBus.post(new MeetEventBus.ValueEvent(266));
            // A paused meet is left like a normal leave, which tears down through cleanup.
            leaveMeet3(null);
        }
    };

    /**
     * Role changes are only logged and forwarded as bus events; isPresenter and isHost read the
     * live session again when asked.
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
     * Watches the meet's time limit: onMeetWillExpire warns a host once when under five minutes
     * remain, and onMeetExpired reports once and has a host end the meet.
     */
    private MeetSessionModel.MeetExpiryListener sessionEventsListener = new MeetSessionModel.MeetExpiryListener() {
        @Override
        public void onSessionUpToDate(MeetingSdk meetingSdk) {
            Log.d("LiveMeetManager", "onSessionUpToDate");
        }

        @Override
        public void onMeetExpired(MeetingSdk meetingSdk) {
            // Only a host reports, and only once. The limit in milliseconds is cast to int and
            // then divided by 60,000 to give minutes, so 3,600,000 ms gives 60; because the cast
            // comes before the division, the limit must fit in an int.
            if (isHost() && !meetExpiredNotified) {
                long meetLimit = UsageLimitUtils.getMeetDurationMaxGlobal();
                MeetSessionImpl session = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (session != null) {
                    if (session.getOnMeetExpiredEventListener() != null) {
                        session.getOnMeetExpiredEventListener().onEvent(((int) meetLimit) / (1000 * 60));
                    }
                }
                if (BinderSettings.getFeatureFlags() != null) {
                    BinderSettings.getFeatureFlags().notifyMeetExpired(getMeetId(), meetLimit);
                }
                meetExpiredNotified = true;
            }
            // Ending is not guarded by a flag: each expiry callback while this user is host asks
            // to end the meet, and endMeetIfHost checks the host role again.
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
            // A host is measured against the global maximum, others against their own maximum.
            long meetLimit = 0;
            if (!isHost()) {
                meetLimit = UsageLimitUtils.getMeetDurationMax();
            } else {
                meetLimit = UsageLimitUtils.getMeetDurationMaxGlobal();
            }
            // A limit of 0 skips the warning entirely.
            if (meetLimit == 0) {
                return;
            }
            // Worked case: a limit of 3,600,000 ms with 3,420,000 ms elapsed leaves 180,000 ms.
            // That is above 0 and under 300,000, so a host gets MeetExpiredData(60, 3) once. A
            // remainder of 0 or less, or of five minutes or more, sends nothing.
            long remainTime = meetLimit - elapsedMillis;
            // Notify once when less than five minutes remain
            if (isHost() && !meetWillExpireNotified && remainTime > 0 && remainTime < 1000 * 5 * 60) {
                // The same registered MeetSession lookup as in onParticipantJoined; without it, or
                // without its will-expire listener, only the feature flags hear about it.
                MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null) {
                    if (meetSession.getOnMeetWillExpiredEventListener() != null) {
                        meetSession.getOnMeetWillExpiredEventListener().onEvent(new MeetExpiredData(meetLimit / (1000 * 60), remainTime / (1000 * 60)));
                    }
                }
                if (BinderSettings.getFeatureFlags() != null) {
                    BinderSettings.getFeatureFlags().notifyMeetWillExpire(getMeetId(), remainTime, meetLimit);
                }
                meetWillExpireNotified = true;
            }
        }

    };

    /**
     * Screen share pause, resume and reconnect states become toasts; the reconnecting toast shows
     * only while a meet is in progress.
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
     * Any co-browse UI error ends the local co-browse state through onCobrowseStopped, which
     * passes the error on to the UI.
     */
    private final MeetingUi.UiCallback cobrowseCallback = new MeetingUi.UiCallback() {

        @Override
        public void onError(MeetError error) {
            onCobrowseStopped(error);
        }
    };

    private Application application;
    private ForegroundTracker commonUi;
    /**
     * showToast keeps the last toast text here, with its time in lastActionTime, to drop repeats;
     * cleanup clears both.
     */
    private String currentMeetId = null;
    private long lastActionTime = 0;

    /**
     * File-presenting content callbacks are forwarded as QuadEvents. firstPayload carries the host
     * where the callback has one, and the later slots carry the object, bounds, annotation type,
     * flags or rectangle in the order the callback supplies them.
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
     * Annotator changes are forwarded with the annotator as payload; erasing and drawing changes
     * share code 2306, and tool changes use 2305.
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
    /**
     * Set through setTimestamp or setConnectedTime and zeroed by cleanup; getJoinTime returns it.
     */
    private long joinTime = 0;
    /**
     * Tag list loaded once per meet by getParticipantValue and cleared by cleanup.
     */
    private List<Tag> binderFiles;

    /**
     * Any exception during setup is printed and swallowed, so the steps after a failing one
     * (foreground tracker, SDK init, EventBus registration) are skipped while the instance still
     * gets built.
     */
    protected LiveMeetManager(Application application) {
        this.application = application;
        try {
            AppStateMonitor.getInstance().init(this.application);
            AppStateMonitor.getInstance().addListener(new AppStateMonitor.AppStateListener() {
                @Override
                public void onAppStateChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onAppStateChanged isBackground=" + isBackground);
                    // Floating-window changes apply only during a meet and not while a join waits
                    // for its host.
                    if (!isMeetInProgress()) {
                        Log.w("LiveMeetManager", "onAppStateChanged there isn't Meet in progress");
                        return;
                    }
                    Log.d("LiveMeetManager", "onAppStateChanged isInWaitingRoom =" + (activeSession != null));
                    if (activeSession != null) {
                        return;
                    }
                    // Going to the background hides the floating window; coming back shows it
                    // unless the top activity carries @MeetIgnored.
                    if (isBackground) {
                        FloatingMeetController.get().hide();
                    } else if (!isAnnotatedActivity(activity)) {
                        FloatingMeetController.get().show();
                    }
                }

                @Override
                public void onActivityChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onActivityChanged isBackground=" + isBackground);
                    // Only switches to a foreground activity matter here. An activity marked
                    // @MeetIgnored hides the floating window, and other activities show it again
                    // only if it is already shown.
                    if (isBackground || activity == null) {
                        return;
                    }
                    if (!isMeetInProgress()) {
                        return;
                    }
                    if (activeSession != null) {
                        return;
                    }
                    if (isAnnotatedActivity(activity)) {
                        Log.d("LiveMeetManager", "onActivityChanged hideFloatView=");
                        FloatingMeetController.get().hide();
                    } else {
                        if (FloatingMeetController.get().isShown()) {
                            Log.d("LiveMeetManager", "onActivityChanged showFloatView=");
                            FloatingMeetController.get().show();
                        }
                    }
                }
            });
            // Its listener list gets this object on each join and loses it in cleanup.
            commonUi = ForegroundTracker.initialize(this.application);
            MeetingSdk.init(application);

            // Registration makes both @Subscribe handlers at the end of the class receive events.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking on the class: the first non-null Application builds the instance, and
     * later calls change nothing.
     */
    public static void init(Application app) throws Exception {
        if (app == null) {
            throw new IllegalArgumentException("<app> must not be null!");
        }
        if (instance == null) {
            synchronized (LiveMeetManager.class) {
                if (instance == null) {
                    instance = new LiveMeetManager(app);
                }
            }
        }
    }


    /**
     * True when a UC call or a ringing meet call already exists, checked in that order.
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

    /**
     * Event 517 follows each successful share operation and each successful file-share join
     * through checkToJoinFileShare.
     */
    private void postShareStateEvent() {
        MeetEventBus.post(new MeetEventBus.QuadEvent(517));
    }

    private void notifyMeetEvent517() {
        postShareStateEvent();
    }

    /**
     * Writes to the server log through the session; without an instance or a session the message
     * is dropped.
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
     * A non-host returns here without calling the listener.
     */
    private void endMeetIfHost(MeetCallback<Void> listener) {
        if (!isHost()) {
            Log.e("LiveMeetManager", "end meet failed for no meet in progress or is not host");
            return;
        }
        Log.i("LiveMeetManager", "End meet begin");
        forceEndMeet(listener);
    }

    public static void logInfo(String tag, String msg) {
        if (instance == null) {
            return;
        }
        MeetSessionCore jm = instance.getMeetSession();
        if (jm != null) {
            jm.postServerLog(tag, msg);
        }
    }

    public static void logUserAction(String tag, String msg) {
        logInfo(tag, msg);
    }

    /**
     * The message uses MessageFormatter's {} placeholders, filled in order from args.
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
     * Runs the capability check before the account join; a failed check reports through onError5,
     * and nothing is joined. The arguments move on by position: account becomes
     * joinMeetWithAccount's meetId, and meetId becomes its meetKey.
     */
    private void joinMeetWithCheck(String account, String meetId, boolean joinOptArg, JoinListener joinListenerArg, boolean excCapcheckArg, AudioJoinCallback audioJoinListenerArg) {
        UserCapInteractorImpl.getInstance().checkCaps(account, excCapcheckArg, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                joinMeetWithAccount(account, meetId, joinOptArg, joinListenerArg, audioJoinListenerArg);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (joinListenerArg != null) {
                    joinListenerArg.onError5(errorCode, errorMessage);
                }
            }
        });
    }

    private static final String TAG = "LiveMeetManager";
    /**
     * Non-null exactly while VoIP is joined: joinAudioWithVoip sets it, and leaveAudio, an audio
     * connection error or cleanup clear it.
     */
    private DeviceManager audioProvider;
    /**
     * The joined screen share panel; set by onScreenShareStarted and cleared by onScreenShareEnded
     * or cleanup.
     */
    private LayoutManager layoutManager;
    /**
     * Set when joinChat succeeds; a non-null value stops a second joinChat.
     */
    private ParticipantList chatSession;
    /**
     * True from a successful startScreenShare2 until onScreenShareEnded, marking this device as
     * the one presenting its screen.
     */
    private boolean isPresenter = false;

    private boolean callRetrying = false;
    private boolean audioStarted = false;
    private boolean videoEnabled;

    /**
     * Returns {location, number} only when both keys were saved, otherwise an empty array;
     * saveLastCallInInfo can leave one key unset.
     */
    public static String[] getLastCallInInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        if (pref == null)
            return new String[]{};
        if (pref.contains("last_call_in_location") && pref.contains("last_call_in_num")) {
            String location = pref.getString("last_call_in_location", null);
            String num = pref.getString("last_call_in_num", null);
            return new String[]{location, num};
        }
        return new String[]{};
    }

    /**
     * Only WAITING is sent in this class, when a personal room has no host.
     */
    public enum JoinStatus {
        WAITING, HOST_NOT_AVAILABLE, HOST_JOINED;
    }

    /**
     * Ends the meet for everyone. On success, a UC call session is marked ENDED, 257 is posted,
     * the callback completes and cleanup runs. A failure with code 403 tears down locally the same
     * way, yet the callback still receives onFailed. Without a meet in progress, the callback is
     * not called.
     */
    private void forceEndMeet(MeetCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.w(TAG, "forceEndMeet: the meet is not in progress.");
            return;
        }
        Log.i(TAG, "forceEndMeet");
        logInfo(TAG, "forceEndMeet()");
        // getInstance() is this same object once init has run.
        getInstance().getMeetSession().forceEndSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "End meet successfully!");
                logInfo(TAG, "forceEndMeet() onCompleted");
                CallSession session = UcCallManager.getInstance().getCurrentSession();
                if (session instanceof CallSessionImpl) {
                    CallSessionImpl.updateCallStatus(((CallSessionImpl) session).getCall(), CallState.ENDED, null);
                }
                MeetEventBus.post(new MeetEventBus.ValueEvent(257));
                if (callback != null) {
                    callback.onCompleted(null);
                }
                cleanup();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                logFormatted(TAG, "forceEndMeet() onFailed, error={}", error);
                if (error.getErrorCode() == 403) {
                    MeetEventBus.post(new MeetEventBus.ValueEvent(257));
                    cleanup();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Checks preconditions first: another meet in progress or being offline shows an alert and
     * reports through onError3 without joining.
     */
    private void startSession(MeetSessionModel.JoinOptions config, boolean speakerOn,
            JoinResultCallback resultCallback, AudioJoinCallback audioCallback) {
        logFormatted(TAG, "startSession(), mxSessionConfig={}, speakerOn={}", config, speakerOn);
        MeetError preconditionError = checkMeetPreconditions(null);
        if (preconditionError != null) {
            if (resultCallback != null) {
                resultCallback.onError3(preconditionError.getCode(), preconditionError.getMessage());
            }
            return;
        }
        // The default-enabled option is also turned on when MeetFeatureFlags says it is on by
        // default; a caller's true is kept.
        config.defaultEnabled = config.defaultEnabled || MeetFeatureFlags.isDefaultOn();
        Log.i(TAG, "startSession begin");
        try {
            MeetSessionFactory.getInstance().joinSession(application, "https://meet.example",
                    SessionManager.getApiClient(), config, rosterEventsListener, new MeetCallback<MeetSessionCore>() {
                @Override
                public void onCompleted(MeetSessionCore session) {
                    Log.i(TAG, "startSession successfully!");
                    logInfo(TAG, "startSession(), onCompleted");
                    // From here the session is live: the foreground callback, the role and expiry
                    // listeners and proximity are attached before the caller hears the meet id.
                    commonUi.addListener(LiveMeetManager.this);
                    meetSession = session;
                    session.setPresenterListener(presenterEventsListener);
                    session.setSessionListener(sessionEventsListener);
                    // setProximityEnabled(true) sets enabled, so the check below passes and the
                    // wake lock object is created on every successful start.
                    setProximityEnabled(true);
                    if (enabled) {
                        initWakeLock();
                    }
                    // Pushes the loaded meet restrictions to the meet board before audio and video
                    // begin.
                    syncMeetSettings();
                    String meetId = session.getSessionId();
                    if (resultCallback != null) {
                        resultCallback.onMeetIdReady(meetId);
                    }
                    // The meet's pending notification is cancelled once joined.
                    BinderNotificationManager.getInstance().cancelNotification(meetId);
                    boolean joinAudioRequested;
                    boolean autoJoinAudio;
                    if (config != null) {
                        joinAudioRequested = config.joinAudio;
                        autoJoinAudio = config.autoJoinAudio;
                    } else {
                        autoJoinAudio = false;
                        joinAudioRequested = false;
                    }
                    // Picks the audio path. With VoIP disabled, only a caller that asked for audio
                    // hears error 1025. Otherwise VoIP joins when auto-join is on or the options
                    // ask for it, with speakerOn as the speaker choice.
                    if (!MeetFeatureFlags.isVoipEnabled()) {
                        if (audioCallback != null && joinAudioRequested) {
                            audioCallback.onError4(MeetErrors.create(1025, "audio disabled"));
                        }
                    } else if (isAutoJoinVoipEnabled() || autoJoinAudio || joinAudioRequested) {
                        joinAudioWithVoip(false, speakerOn, audioCallback);
                    }
                    if (isAutoStartVideoEnabled()) {
                        Log.i(TAG, "auto start video.");
                        // Auto-start uses the front camera id; turnOnMyVideo rejects -1 with code
                        // 2 and otherwise joins video before switching the camera.
                        turnOnMyVideo(MXCamerasUtil.getFrontCameraId(), null);
                        // The flag is reset right away, so auto-start fires once per setting.
                        resetVideoOnFlag();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    logFormatted(TAG, "startSession(), onFailed, error={}", error);
                    // Lets the usage-limit helper react to the error code before the caller is
                    // told.
                    UsageLimitUtils.handleMeetError(error.getCode());
                    Log.e(TAG, "Start session failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    if (resultCallback != null) {
                        resultCallback.onError3(error.getCode(), error.getMessage());
                    }
                    // Both auto flags are cleared on failure, so a later join in this meet object
                    // does not auto-join or auto-start until updateVideoConfig or cleanup replaces
                    // audioHelper.
                    resetAudioOnFlag();
                    resetVideoOnFlag();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a call board on which no participant is calling; false without a session, a
     * board or a participant list.
     */
    private boolean canAutoEnableAudio() {
        if (meetSession != null) {
            Board binderInfo = meetSession.getBinderInfo();
            List<MeetingParticipant> participants = meetSession.getParticipants();

            if (binderInfo != null && participants != null && binderInfo.isCallBinder()) {
                boolean isCalling = false;
                for (MeetingParticipant participant : participants) {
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

    private void resetAudioOnFlag() {
        if (audioHelper != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            audioHelper.autoJoinVOIP = false;
        }
    }

    /**
     * Logs on every call. "In progress" means a session exists and it is not ending.
     */
    public static boolean isMeetInProgress() {
        if(instance == null ) {
            return false;
        }
        Log.d(TAG, "isMeetInProgress: {}",  instance.getMeetSession());
        return  instance.getMeetSession() != null && instance.getMeetSession().isEnding() == false;
    }

    public static boolean isInMeet() {
        return isMeetInProgress();
    }

    /**
     * Runs for ActionPayload 167. VoIP is left with its state saved before video is quit;
     * restoreVoip and joinVideo2 then bring both back in the same session.
     */
    private void resetSessionWithNewProxy() {
        Log.i(TAG, "resetSessionWithNewProxy");
        if (meetSession == null) {
            return;
        }
        saveAndLeaveVoip();
        quitVideo2();
        restoreVoip();
        joinVideo2(null);
    }

    /**
     * An empty key or no current meet gives false.
     */
    public static boolean isCurrentSession(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            return false;
        }
        if (instance != null && instance.getMeetId() != null) {
            return TextUtils.equals(instance.getMeetId(), sessionKey);
        }
        return false;
    }

    public static boolean isCurrentMeet(String sessionKey) {
        return isCurrentSession(sessionKey);
    }

    private void resetVideoOnFlag() {
        if(audioHelper != null) {
            Log.i(TAG, "reset 'video on' flag.");
            audioHelper.autoStartVideo = false;
        }
    }

    /**
     * Looks up the user's board for a meet key. An empty key or a missing API client returns
     * without calling the callback. On success the callback gets a UserBinder carrying only the
     * returned id and the user id, or null when the response has no data.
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
            request.addParam("fetch_latest", fetchLatest);
            if (queryLocal) {
                request.addParam("query_local", Boolean.TRUE);
            }
            Log.i(TAG, "retrieveMeetBinder(), req={}", request);
            sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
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

    /**
     * Null before init.
     */
    public static LiveMeetManager getInstance() {
        return instance;
    }

    public static ActionListener<Meet> getMeetListener() {
        return meetListener;
    }

    public static ActionListener<Meet> getInviteCallback() {
        return getMeetListener();
    }

    /**
     * A second start while a panel is held is ignored, so only the first panel is kept and 519 is
     * posted once.
     */
    private void onScreenShareStarted(MeetingPanel provider) {
        if (layoutManager != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }
        layoutManager = (LayoutManager) provider;
        MeetEventBus.post(new MeetEventBus.QuadEvent(519));
    }

    private CameraManager.CameraFacing getSavedCameraFacing() {
        return cameraPosition;
    }

    /**
     * Returns early when no panel is held, so the stop and disconnect callbacks for one panel post
     * 520 only once. A presenting device may be switched to full screen, and error 522 also shows
     * a network toast.
     */
    private void onScreenShareEnded(MeetError error) {
        if (layoutManager == null) {
            return;
        }
        layoutManager = null;
        MeetEventBus.post(new MeetEventBus.QuadEvent(520));
        Log.i(TAG, "screenshareStopped: mIsPresenter={}", Boolean.valueOf(isPresenter));
        if (isPresenter) {
            Log.i(TAG, "screenshareStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
        }
        if (error != null && 522 == error.getErrorCode()) {
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    R.string.Unable_To_Screen_Share_Please_Check_Your_Network_Connectivity);
        }
        isPresenter = false;
    }

    public static boolean isAnnotatedActivity(Activity activity) {
        if (activity != null && activity.getClass().isAnnotationPresent(MeetIgnored.class))
            return true;
        return false;
    }

    private void saveCameraFacing(CameraManager.CameraFacing cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * Joins a call meet for a board and opens the meet screen with the board's host as the call
     * peer. When the preconditions fail (their alert is shown) or the board is null, the callback
     * is not called.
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
                    CallSessionManager.getInstance().setSession(callSession);

                    // Navigate to meet page
                    Bundle args = new Bundle();
                    // The peer travels in the navigation bundle under "call_peer_user".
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
     * Replaces the whole per-meet auto flag set.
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
     * The share helpers below share one shape: one content-controller call; on success the
     * callback completes and 517 is posted, and on failure only the callback hears it. Their
     * callers make sure filePresenter is joined first.
     */
    private void shareAgentFiles(AgentDevice agent, FileEntry file, MeetCallback<Void> callback) {
        logInfo(TAG, "shareAgentFiles()");
        getFileShare().sendMessage(agent, file, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareAgentFiles() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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

    /**
     * Board files go through the controller's shareFiles with the board id.
     */
    private void shareBinderFiles(String binderId, List<BinderFile> files, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareBinderFiles(), binderId={}", binderId);
        getFileShare().shareFiles(binderId, files, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareBinderFiles() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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
     * Each value is written only when StringUtils.isEmpty returns false for it. A skipped value keeps
     * whatever was stored earlier, so a half-written pair is possible.
     */
    public static void saveLastCallInInfo(Context context, String location, String num) {
        SharedPreferences pref = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (!StringUtils.isEmpty(location)) {
            editor.putString("last_call_in_location", location);
        }
        if (!StringUtils.isEmpty(num)) {
            editor.putString("last_call_in_num", num);
        }
        // commit writes synchronously and returns only after the preferences are stored.
        editor.commit();
    }

    /**
     * Uses the controller's startSession call and follows the shared success and failure shape.
     */
    private void doStartShareExistedFiles(MeetCallback<Void> callback) {
        logInfo(TAG, "shareExistedFile()");
        getFileShare().startSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareExistedFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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

    /**
     * startShareGeoLocation passes its title, address, latitude, longitude and description into
     * path, fileName, width, height and thumbnailPath here, in that order, and createNote receives
     * them the same way.
     */
    private void doStartShareGeoLocation(String path, String fileName, double width, double height, String thumbnailPath,
            Map<String, String> extras, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareGeoLocation(), path={}, fileName={}, width={}, height={}, thumbnailPath={}", path,
                fileName, width, height, thumbnailPath);
        getFileShare().createNote(path, fileName, width, height, thumbnailPath, extras, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareGeoLocation() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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

    public MeetSessionCore getMeetSession() {
        return meetSession;
    }

    /**
     * Links go through shareUrlFile with the url and the name.
     */
    private void doStartShareUrlFile(String url, String fileName, MeetCallback<Void> callback) {
        logFormatted(TAG, "shareUrlFile(), url={}, fileName={}", url, fileName);
        getFileShare().shareUrlFile(url, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                logInfo(TAG, "shareUrlFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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

    /**
     * Switches to full screen when the meet is still on and either the view is floating or the app
     * may not draw overlays.
     */
    private void switchToFullScreenIfNeeded() {
        if ((FloatingMeetController.getInstance().isFloating()
                || !android.provider.Settings.canDrawOverlays(BinderAppManager.getAppContext())) && isMeetInProgress()) {
            getMeetSession().postServerLog(TAG, "onScreenShareStopped need switch to FullScreen ");
            FloatingMeetController.getInstance().showFullScreen();
        }
    }

    /**
     * Sends the picked file's path and name through editMessage, the same controller call
     * doStartShareVideoFile uses.
     */
    private void doStartShareMediaFile(MediaPickResult.VideoItem result, MeetCallback<Void> callback) {
        logInfo(TAG, "shareVideoFile() " + result);
        getFileShare().editMessage(result.file.getPath(), result.getName(), new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                logInfo(TAG, "shareVideoFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyMeetEvent517();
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
    /**
     * Audio routing object created on each VoIP join; leaveAudio releases it and cleanup destroys
     * it.
     */
    private CoreSession audioRouter;
    /**
     * Tracks my camera: set when turnOnMyVideo asks to switch the camera, and cleared on its
     * failure, by turnOffMyVideo, quitVideo2, a video disconnect and cleanup. isAudioEnabled2 and
     * isVideoOn read it.
     */
    private boolean audioEnabled2;

    /**
     * Video files go through editMessage with the path and name.
     */
    private void doStartShareVideoFile(String filePath, String fileName, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareVideoFile(), filePath={}, fileName={}", filePath, fileName);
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

    /**
     * Web notes go through renameItem with the path and name.
     */
    private void doStartShareWebNote(String filePath, String fileName, final MeetCallback<Void> callback) {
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

    /**
     * For an incoming meet that differs from the current one, looks up its board and, when it has
     * a host, shows an alert naming that host. Nothing is joined, since this joinMeet overload
     * only looks up the board.
     */
    public static void checkReceivedCall(String meetId) {
        if (meetId == null)
            return;

        String current = LiveMeetManager.getInstance().getMeetId();

        if (StringUtils.equals(current, meetId))
            return;

        LiveMeetManager.getInstance().joinMeet(meetId, false, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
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
     * Leaves without ending the meet for others. Once quitSession answers, success and failure
     * alike run cleanup, post 257 and complete the callback, so a caller sees onCompleted either
     * way; without a meet nothing is called.
     */
    private void leaveMeet3(final MeetCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.e("LiveMeetManager", "Leave meet failed, meet not in progress");
            return;
        }

        Log.i("LiveMeetManager", "Leave meet begin");
        logInfo("LiveMeetManager", "leaveMeet()");
        getMeetSession().quitSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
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

    /**
     * Whiteboards go through moveItem with the given width and height and the name.
     */
    private void doStartShareWhiteBoard(long width, long height, String fileName, final MeetCallback<Void> callback) {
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

    /**
     * File URIs go through uploadFile, with a fresh random UUID string as the second argument.
     */
    private void doStartShareFileUri(Uri uri, final MeetCallback<Void> callback) {
        logFormatted("LiveMeetManager", "shareWithFile(), fileUri={}", uri);
        getFileShare().uploadFile(uri, UUID.randomUUID().toString(), new MeetCallback<Void>() {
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

    /**
     * File paths go through shareWithFilePath.
     */
    private void doStartShareFile(String filePath, final MeetCallback<Void> callback) {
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

    /**
     * Compares the meet's video with what is joined here. With the video component started and no
     * video joined or joining, 1030 asks the UI to join. With it stopped, my camera off and video
     * joined, 1031 asks it to leave. With it stopped and my camera on, nothing is posted.
     */
    private void checkToJoinOrLeaveVideo() {
        Log.d("LiveMeetManager", "checkToJoinOrLeaveVideo");
        if (isVideoEnabled()) {
            if (!isVideoActive() && !isVideoJoining()) { // not turned on, turn on it
                MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1030);
                event.entity = null;
                MeetEventBus.post(event);
            }
        } else {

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

    /**
     * Toast rules: recording must be on, the participant must be someone else, and the update must
     * concern VoIP or telephony. Being in neither channel picks the left message, being unmuted on
     * both picks the unmuted message, and anything else picks the muted one.
     */
    private void announceAudioState(final RosterParticipant participant) {
        if (!isRecording()) {
            return;
        }

        if (participant == null || participant.isMyself()) {
            return;
        }

        if (!participant.isVoipOrTelephonyUpdate()) {
            return;
        }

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

    /**
     * The join toast needs recording, an invite state of JOINED, and a participant who is not me,
     * is online and is not a team.
     */
    private void notifyPeerJoined(final RosterParticipant participant) {
        if (participant == null) {
            return;
        }

        if (!isRecording() || participant.getInviteState() != RosterParticipant.InviteState.JOINED) {
            return;
        }

        String name = ContactNameUtils.getFirstNameFallback(participant);
        if (!participant.isMyself() && participant.checkOnline() && !participant.isTeam()) {
            UiUtils.showToast(BinderAppManager.getAppContext(), BinderAppManager.getFormattedString(R.string._joined_Meet, name));
        }
    }

    /**
     * Per-meet teardown run by the leave, end and passive-end paths; it resets audio, video,
     * sharing, chat, wake lock, invite filter and flags so the next join starts from defaults. It
     * leaves endedPassively, autoRejoinDisabled, stateFlag and the settings saved by
     * prepareVideoSettings untouched.
     */
    private void cleanup() {
        Log.i("LiveMeetManager", "cleanup");

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // joinTime, the toast text and its time are cleared, so the first toast of the next meet
        // is never taken as a repeat.
        joinTime = 0;

        lastActionTime = 0;
        currentMeetId = null;

        // The view is detached from its owner before it is dropped.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }

        audioCallManager = null;
        // Resetting the flags here changes an audioHelper that is then set to null below, so the
        // next meet falls back to MeetFeatureFlags.
        resetVideoOnFlag();
        resetAudioOnFlag();

        // The screen share service stops here, and the meet service as well when the
        // enable_meet_service flag is on.
        stopScreenShareService();
        FloatingMeetController.get().reset();
        // stop meet service
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService();
        }

        // My camera flag, the event gate, saving files and co-browse return to their starting
        // values.
        audioEnabled2 = false;
        ignoreEvents = false;
        savingFilesEnabled = false;
        coBrowse = null;

        audioHelper = null;
        binderFiles = null;

        // reset config loader
        MeetConfigLoader.getInstance().reset();

        // Drops the per-participant audio streams collected during VoIP.
        participantAudio.clear();
        videoStatus = VideoStatus.VideoStatusUnspecified;

        audioStarted = false;
        callRetrying = false;

        chatSession = null;
        audioProvider = null;
        // The router is destroyed here, whereas leaveAudio only releases it.
        if (audioRouter != null) {
            audioRouter.destroy();
            audioRouter = null;
        }

        // releaseWakeLock releases with reference counting off; the block below releases again
        // only if the lock is still held, then drops the lock object.
        releaseWakeLock();

        videoProvider = null;
        layoutManager = null;
        filePresenter = null;
        backgrounded = false;
        // The next meet's background and foreground cycle starts from the front camera.
        cameraPosition = CameraManager.CameraFacing.Front;
        meetSession = null;
        // Stops onBackground and onForeground from touching video after the meet.
        commonUi.removeListener(this);
        // Any join still waiting for its host is dropped.
        activeSession = null;

        setLegacyFlag(false);

        resetRequestCounter();
        // The next meet's invite filter starts empty.
        allowedOrgUsers.clear();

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

    /**
     * The leave toast needs recording and the JOINED state like the join toast, but not the online
     * check.
     */
    private void notifyPeerLeft(final RosterParticipant participant) {
        if (participant == null) {
            return;
        }

        if (!isRecording() || participant.getInviteState() != RosterParticipant.InviteState.JOINED) {
            return;
        }

        String name = ContactNameUtils.getFirstNameFallback(participant);
        if (!participant.isMyself() && !participant.isTeam()) {
            UiUtils.showToast(BinderAppManager.getAppContext(), BinderAppManager.getFormattedString(R.string._left_Meet, name));
        }
    }

    /**
     * Posts 528 after storing the co-browse, so receivers find it through getCoBrowse.
     */
    private void setCobrowseSession(MeetingUi fileUi) {
        coBrowse = fileUi;

        MeetEventBus.post(new MeetEventBus.QuadEvent(528));
    }

    /**
     * Names up to two other speakers and adds "..." when a third exists. [me, A, B, C] gives "A,
     * B..." with the plural message, and [me, A] gives "A" with the singular one; a list holding
     * only me or nulls shows nothing.
     */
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

            // The limit check sits before the add, so "more" is set only when a third non-self
            // participant is reached.
            if (speakers.size() == 2) {
                more = true;
                break;
            }

            speakers.add(((RosterParticipant) p).getName());
        }

        if (speakers.size() == 0) {
            return;
        }

        buff.append(StringUtils.join(speakers, ", "));
        if (more) {
            buff.append("..."); // ignore into string resources
        }

        String alert;
        if (speakers.size() == 1) {
            alert = BinderAppManager.getFormattedString(R.string._is_speaking, buff.toString());
        } else {
            alert = BinderAppManager.getFormattedString(R.string._are_speaking, buff.toString());
        }

        if (!StringUtils.isEmpty(alert)) {
            showToast(alert);
        }
    }

    /**
     * Does nothing without a co-browse, so repeated stop signals post 529 once; the error (null
     * for a normal stop) travels as firstPayload.
     */
    private void onCobrowseStopped(MeetError err) {
        if (coBrowse == null) {
            return;
        }

        coBrowse = null;

        MeetEventBus.QuadEvent event = new MeetEventBus.QuadEvent(529);
        event.firstPayload = err;
        MeetEventBus.post(event);

        if (cobrowseActive) {
            Log.i("LiveMeetManager", "cobrowseStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
            cobrowseActive = false;
        }
    }

    /**
     * Makes sure a call controller exists and tells CallSessionManager the callback's hash code
     * before a call starts.
     */
    private void prepareAudioCall(ApiCallback<CallSession> callback) {
        if (audioCallManager == null) {
            audioCallManager = new CallController();
        }

        if (callback != null) {
            CallSessionManager.getInstance().onCallStatus(callback.hashCode());
            Log.i("LiveMeetManager", "startAudioCall: callback hash={}", callback.hashCode());
        }
    }

    /**
     * Drops a toast while one is visibly showing, and drops the same text within 10,000 ms of its
     * last showing. "A is muted" shown at 0 s is skipped at 4 s and shown again at 12 s, while a
     * different text shows at once.
     */
    private void showToast(String msg) {
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            // showing, skip it
            Log.w("LiveMeetManager", "showToast: already showing!");
            return;
        }

        // ignore the same message for the Toast in 10 seconds
        if (msg != null && StringUtils.equals(msg, currentMeetId)
                && (System.currentTimeMillis() - lastActionTime) < 10000) {
            Log.w("LiveMeetManager", "showToast: too short!");
            return;
        }

        // Only a toast that is actually shown updates the time and text used by the repeat check.
        lastActionTime = System.currentTimeMillis();
        currentMeetId = msg;
        toast = Toast.makeText(BinderAppManager.getAppContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Creates the proximity screen-off wake lock once; acquiring it is left to acquireWakeLock,
     * called from sensor readings.
     */
    public void initWakeLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) BinderAppManager.getAppContext().getSystemService(Context.POWER_SERVICE);
        }

        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Belrazo:MXMeet");
        }
    }

    /**
     * Error 259 outside a meet; otherwise the session mutes the given participants and answers the
     * listener.
     */
    public void mutePeers2(List<MeetingParticipant> participants, MeetCallback<Void> listener) {
        logInfo("LiveMeetManager", "mutePeers()");
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "mutePeers failed for session provider is null!");
            if (listener != null) {
                listener.onFailed(MeetErrors.create(259));
            }
            return;
        }

        getMeetSession().mutePeers(participants, listener);
    }

    /**
     * The call controller's startCall gets a null first argument, then the sender, the board id,
     * the options and the callback.
     */
    public void startAudioCall(String binderId, User sender, AudioCallController.CallOptions options, final ApiCallback<CallSession> callback) {
        Log.i("LiveMeetManager", "startAudioCall");
        prepareAudioCall(callback);
        audioCallManager.startCall(null, sender, binderId, options, callback);
    }

    /**
     * Builds the session's save-files listener once. When the session asks to save, a host whose
     * meet has files to save (enableSavingFiles called and attendees present) and whose
     * MeetFeatureFlags are ready gets event 5001 posted and answers later through
     * notifySaveMeetFiles; in every other case the handler is told true at once.
     */
    public void registerMeetActionListener() {
        if (meetActionListener != null) {
            return;
        }

        meetActionListener = new LiveSessionInteractor.SaveFilesListener() {
            @Override
            public void onSaveFiles(String meetId, LiveSessionInteractor.SaveFilesHandler saveFilesHandler) {
                boolean handled = false;
                if (LiveMeetManager.this.hasFilesToSave() && MeetFeatureFlags.isReady() && isHost()) {

                    // post an event so that the meet files get saved elsewhere
                    MeetEventMessage deleteEvent = MeetEventMessage.create(5001);
                    EventBus.getDefault().post(deleteEvent);

                    handled = true;
                }

                if (!handled && saveFilesHandler != null) {
                    saveFilesHandler.handle(true);
                }
            }
        };

        // The listener is attached only when a live session exists at this moment.
        if (getMeetSession() != null && getMeetSession().getLiveSession() != null) {
            getMeetSession().getLiveSession().setSaveFilesListener(meetActionListener);
        }
    }

    /**
     * Copies each invitee list from the value object into inviteToMeet3, with the keyed ids
     * becoming the per-org map.
     */
    public void inviteFromVo(InviteesVO inviteesVO, String meetMessage, MeetCallback<Void> listener) {
        this.inviteToMeet3(inviteesVO.getPhoneNumbers(), inviteesVO.getEmails(),
                inviteesVO.getUserIds(), inviteesVO.getUniqueIds(),
                inviteesVO.getTeamIds(), inviteesVO.getKeyedIds(), meetMessage, listener);
    }

    /**
     * Answers a save-files request raised by the listener from registerMeetActionListener; without
     * a session or a live session the result is dropped.
     */
    public void notifySaveMeetFiles(boolean result) {
        Log.i("LiveMeetManager", "notifySaveMeetFilesHandler: result={}", result);

        if (getMeetSession() != null) {
            LiveSessionInteractor liveInteractor = getMeetSession().getLiveSession();
            if (liveInteractor != null) {
                liveInteractor.notifySaveFilesResult(result);
            }
        }
    }

    /**
     * Fails with 274 outside a meet and with 2050 while a co-browse is held. On success the caller
     * completes before setCobrowseSession stores the UI and posts 528; an exception from the start
     * call is printed, and the callback is not called.
     */
    public void startCoBrowse2(MeetingUi.MeetingConfig config, final MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "startCoBrowse(" + config.name + ")");

        MeetSessionCore session = getMeetSession();
        if (session == null) {
            Log.i("LiveMeetManager", "start co-browse failed, not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }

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
            e.printStackTrace();
        }
    }

    public void prepareVideoSettings() {
        sensorRegistered = true;

        // The current video, VoIP and telephony settings are saved for restoreMeetSettings()
        // before VoIP and telephony are overwritten with false, or the prior values are lost.
        savedVideoEnabled = MeetSettingsHolder.getInstance().getSettings().videoEnabled;
        savedAudioEnabled = MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled;
        connected = MeetSettingsHolder.getInstance().getSettings().telephonyEnabled;
        hasSavedSettings = true;

        // disable audio services
        MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled = false;
        MeetSettingsHolder.getInstance().getSettings().telephonyEnabled = false;
        // Posted after the change, so listeners read VoIP and telephony as off.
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
        // Records invitees for the join filter in onParticipantJoined, then sends the invite
        // through updateMeetSettings. Members go under "key_no_org", and ssoUsers are merged per
        // org, replacing the list of an org already present; without a session it returns without
        // calling the listener.
        logInfo("LiveMeetManager", "inviteToMeet()");

        // check for call session
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "Invite to meet failed for session provider is null!");
            return;
        }

        if (members != null && !members.isEmpty()) {
            allowedOrgUsers.put("key_no_org", members);
        }

        if (ssoUsers != null && !ssoUsers.isEmpty()) {
            allowedOrgUsers.putAll(ssoUsers);
        }

        getMeetSession().updateMeetSettings(phoneNumbers, emails, userIds, members, groups, ssoUsers, message, listener);
    }
    // Video/audio settings saved to be restored by restoreMeetSettings()
    private boolean savedVideoEnabled;
    private boolean savedAudioEnabled;
    private boolean hasSavedSettings;

    /**
     * Result of a VoIP join requested as part of a meet join.
     */
    public interface AudioJoinCallback {
        void onSuccess();

        void onError4(MeetError error);
    }

    /**
     * Result of a meet join: the meet id once joined, or a code and a message.
     */
    public interface JoinResultCallback {
        void onMeetIdReady(String meetId);

        void onError3(int errorCode, String errorMsg);
    }

    /**
     * Shows the localized connecting progress message.
     */
    public void showConnecting() {
        ProgressHud.showMessage(BinderAppManager.getAppContext(), BinderAppManager.getLocalizedString(R.string.Connecting));
    }

    /**
     * Video dropped by the SDK: the state is set as after quitVideo2, but the provider is not
     * asked to leave; error 1286 also shows a network toast.
     */
    public void onVideoDisconnected(MeetError error) {
        Log.e("LiveMeetManager", "VideoDisconnected and error is " + error);
        videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (BinderSettings.getDispatcher() != null) {
            BinderSettings.getDispatcher().onVideoLeft();
        }
        audioEnabled2 = false;
        MeetEventBus.ObjectEvent event = new MeetEventBus.ObjectEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
        if (error != null && error.getErrorCode() == 1286) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Unable_To_Join_Video_Please_Check_Your_Network_Connectivity);
        }
    }

    /**
     * Restores what prepareVideoSettings() saved, telephony included. Without saved values, video
     * and audio both default to on. The saved flag is cleared either
     * way, so a second call with no new save resets to on rather than reapplying the old values.
     */
    public void restoreMeetSettings() {
        if (hasSavedSettings) {
            MeetSettingsHolder.getInstance().getSettings().videoEnabled = savedVideoEnabled;
            MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled = savedAudioEnabled;
            MeetSettingsHolder.getInstance().getSettings().telephonyEnabled = connected;
        } else {
            // Without saved values the telephony setting is left as it is.
            MeetSettingsHolder.getInstance().getSettings().videoEnabled = true;
            MeetSettingsHolder.getInstance().getSettings().voiceIPEnabled = true;
        }
        // Cleared in both branches, so the next restore without a new prepare takes the defaults.
        hasSavedSettings = false;
        MeetEventBus.post(new MeetEventBus.ObjectEvent(1798));
    }

    /**
     * False without a session; otherwise true only when this user is neither host nor presenter.
     */
    public boolean isAttendee() {
        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "isAttendee failed for session provider is null!");
            return false;
        }
        return !isHost() && !isPresenter();
    }

    /**
     * Asks the session whether its audio component runs; this reads the session, not the
     * audioProvider field.
     */
    public boolean isAudioJoined() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetingSdk.FeatureType.Audio);
    }

    public boolean isAudioConnected() {
        return isAudioJoined();
    }

    /**
     * Whether this user presents in the meet.
     */
    public boolean isPresenter() {
        // Reads the live session's presenter state, which is separate from the isPresenter field
        // that tracks this device's own screen share.
        LiveSessionInteractor liveSession = getMeetSession() == null ? null : getMeetSession().getLiveSession();
        return liveSession != null && liveSession.isPresenter2();
    }

    /**
     * Whether this user's camera is on.
     */
    public boolean isAudioEnabled2() {
        return audioEnabled2;
    }

    public boolean isVideoOn() {
        return isAudioEnabled2();
    }

    /**
     * False without a session or a live session.
     */
    public boolean isHost() {
        if (getMeetSession() != null) {
            return getMeetSession().getLiveSession() != null && getMeetSession().getLiveSession().isHost();
        }
        return false;
    }

    public boolean isFilePresenting() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetingSdk.FeatureType.FilePresenting);
    }

    /**
     * Any recording state other than None counts as recording.
     */
    public boolean isRecording() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().getRecordingState() != MeetingSdk.SessionState.None;
    }

    public boolean isLocked() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isPresenting();
    }

    /**
     * A non-empty meet key on the live session means the session has started.
     */
    public boolean isSessionStarted() {
        if (getMeetSession() != null) {
            LiveSessionInteractor interactor = getMeetSession().getLiveSession();
            if (interactor != null) {
                return !TextUtils.isEmpty(interactor.getMeetKey());
            }
        }
        return false;
    }

    /**
     * Starts the meet service with the START_MEET action; stopMeetService sends the matching end
     * action.
     */
    public void startMeetService(Context context) {
        Log.i("LiveMeetManager", "startMeetService()");
        Intent intent = new Intent(context, MeetService.class);
        intent.setAction("belrazo.intent.action.START_MEET");
        context.startService(intent);
    }

    /**
     * Fails with 274 outside a meet; otherwise the session reclaims the host role.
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
     * Only boards flagged as meets are accepted; others get onError3 with code 0. The registered
     * StartScheduledCallback receives the interactor's state changes once fetchBinderDetails loads
     * the board.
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
        boardInteractor.registerStateListener(new StartScheduledCallback(this, boardInteractor, options, meetBinder, joinCallback, audioCallback));
        boardInteractor.fetchBinderDetails(meetBinder, null);
    }

    /**
     * Goes through the capability sync with autoJoin true, which startSession uses as the speaker
     * choice.
     */
    public void joinMeet(MeetSessionModel.JoinOptions options, List<String> idList,
                         JoinResultCallback joinCallback, AudioJoinCallback audioCallback) {
        prepareAndJoinMeet(options, idList, true, joinCallback, audioCallback);
    }

    /**
     * Password join: the options carry the id, the audio choice and the password.
     */
    public void joinMeetWithPassword(String meetId, String password, boolean joinAudio, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        options.joinAudio = joinAudio;
        options.password = password;
        joinMeet(options, null, joinCallback, null);
    }

    /**
     * Join with invitee ids and otherwise default options.
     */
    public void joinMeetWithInvitees(String meetId, List<String> idList, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        joinMeet(options, idList, joinCallback, null);
    }

    /**
     * With asCurrentUser, the signed-in user is set on the options.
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

    /**
     * Join with an explicit audio choice.
     */
    public void joinMeetWithAudio(String meetId, List<String> idList, boolean joinAudio, JoinResultCallback joinCallback) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.meetId = meetId;
        options.joinAudio = joinAudio;
        joinMeet(options, idList, joinCallback, null);
    }

    /**
     * The capability sync only orders things: startSession runs after the sync answers, on success
     * and on error alike.
     */
    public void prepareAndJoinMeet(MeetSessionModel.JoinOptions options, List<String> idList,
                             final boolean autoJoin,
                             final JoinResultCallback joinCallback, final AudioJoinCallback audioCallback) {
        // The meet is joined whether the user capabilities could be loaded or not
        UserCapInteractorImpl.getInstance().sync(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                startSession(options, autoJoin, joinCallback, audioCallback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                startSession(options, autoJoin, joinCallback, audioCallback);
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
     * The CallSessionManager session wins when present; the UC session is asked only when there is
     * none.
     */
    public boolean isInCall() {
        CallSession session = CallSessionManager.getInstance().getSession();
        if (session != null)
            return session.isInCall();

        session = UcCallManager.getInstance().getCurrentSession();
        if (session != null)
            return session.isInCall();
        return false;
    }

    public boolean isCallMode() {
        return isInCall();
    }

    /**
     * Builds the folder name as the topic, a space and the meet's start time. The time is
     * formatted with date, year and time plus the 12- or 24-hour flag from AppUtils; the result is
     * null when the meet has no settings.
     */
    public String genFolderNameForMeetFiles() {
        UserBinder meetSettings = getMeetSession().getMeetSettings();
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
     * Fails with 274 outside a meet and completes at once when nothing is being presented. Error
     * 260 is handled as success and drops filePresenter like a normal end.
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
        // Only one screen share panel is held at a time; a second start fails with 514.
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
                public void onStopped(MeetingPanel panel) {
                    Log.i("LiveMeetManager", "startScreenShare->onScreenShareStopped ");
                    onScreenShareEnded(null);
                }

                @Override
                public void onDisconnected(MeetingPanel panel, MeetError error) {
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
                    // Set before onScreenShareStarted, so a later onScreenShareEnded sees this
                    // device as the presenter and may switch to full screen.
                    isPresenter = true;
                    onScreenShareStarted(panel);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.i("LiveMeetManager", "startScreenShare failed error=" + error);
                    logFormatted("LiveMeetManager", "startScreenShare() onFailed, error={}", error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    // After a failed start, joinScreenShare is tried when the meet is on, the
                    // session is not screen sharing and the share is not hidden.
                    if (isMeetInProgress() && !isScreenSharing() && !autoRejoinDisabled) {
                        joinScreenShare(null);
                    }
                }
            });
            // Provider settings follow right after the start request: the floating view's class
            // name and the pause and resume state listener.
            if (getMeetSession().getScreenShareProvider() != null) {
                getMeetSession().getScreenShareProvider().setFloatViewClassNames(floatViewClassNames);
                getMeetSession().getScreenShareProvider().setStateListener(screenShareStateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fails with 274 outside a meet and completes at once with no co-browse; error 260 counts as
     * success. coBrowse stays set here, and onCobrowseStopped clears it when the co-browse stops.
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

    /**
     * Reads the session's co-browse component, which is separate from the coBrowse field that
     * holds a locally started co-browse.
     */
    public boolean isCoBrowsing() {
        return meetSession != null
                && meetSession.isComponentStarted(MeetingSdk.FeatureType.CoBrowse);
    }

    public boolean isCoBrowseSharing() {
        return isCoBrowsing();
    }

    /**
     * Leaves file presenting without ending it; error 260 counts as success.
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

        contentShare.leaveSession(new MeetCallback<Void>() {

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
        // Dropped right after the leave request, so getFileShare returns null before the result
        // arrives.
        filePresenter = null;
    }

    /**
     * Leaves the screen share panel; error 260 counts as success.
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
        // Runs right after the request, so layoutManager is null and 520 is posted before the
        // result arrives.
        onScreenShareEnded(null);
    }

    /**
     * Ends the screen share for everyone; unlike quitScreenShare2, local state is cleared only on
     * success or on error 260.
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
     * Hands the preview callback to the session; outside a meet the callback is not called.
     */
    public void fetchRecordingPublicUrl(PreviewCallback callback) {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
            return;
        }
        getMeetSession().setPreviewCallback(callback);
    }

    /**
     * Outside a meet nothing happens, and the callback is not called.
     */
    public void setMeetObject(RosterParticipant obj, ResultCallback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().updateParticipant(obj, callback);
        }
    }

    /**
     * Join-then-share pattern used by every startShare* method: error 274 outside a meet; when
     * file presenting is not yet joined, join it and share after the join succeeds; when already
     * joined, share directly. A failed join reaches the callback unchanged.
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
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("LiveMeetManager", "Start share binder files, join file share successfully!");
                    shareBinderFiles(requestId, fileList, callback);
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
            shareBinderFiles(requestId, fileList, callback);
        }
    }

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
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("LiveMeetManager", "Start share agent files, join file share successfully!");
                    shareAgentFiles(agent, file, callback);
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
            shareAgentFiles(agent, file, callback);
        }
    }

    /**
     * The session's attendees as entities; null outside a meet.
     */
    public List<EntityBase> getAllPageItems() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAttendees();
    }

    /**
     * The meet's shared files; null outside a meet.
     */
    public List<BinderFile> getAllPages() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getMeetFiles();
    }

    public List<BinderFile> getSharedFiles() {
        return getAllPages();
    }

    /**
     * PrefsHelper keys written by saveAndLeaveVoip and read, then removed, by restoreVoip.
     */
    public static final String KEY_MEET_SAVED_MUTE_STATUS = "KEY_MEET_SAVED_MUTE_STATUS";
    public static final String KEY_MEET_SAVED_SESSION_ID = "KEY_MEET_SAVED_SESSION_ID";
    private boolean callEventsEnabled;
    private CameraManager.CameraFacing cameraType;
    private ForegroundTracker foregroundTracker;

    /**
     * Same join-then-share pattern, ending in the controller's startSession call.
     */
    public void startShareExistedFiles(MeetCallback<Void> callback) {
        Log.d(TAG, "startShareExistedFiles");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            // join the file share first, then start sharing
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share existed files, join file share successfully!");
                    LiveMeetManager.this.doStartShareExistedFiles(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share existed files failed, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareExistedFiles(callback);
        }
    }

    public void shareExistedFiles(MeetCallback<Void> callback) {
        startShareExistedFiles(callback);
    }

    /**
     * A new empty list outside a meet.
     */
    public List<MeetingParticipant> getParticipants() {
        if (getMeetSession() == null) {
            return new ArrayList<>();
        }
        return getMeetSession().getParticipants();
    }

    /**
     * Ready once the session reports a non-empty session id.
     */
    public boolean isSessionReady() {
        if (getMeetSession() != null) {
            return !TextUtils.isEmpty(getMeetSession().getSessionId());
        }
        return false;
    }

    public void resetRequestCounter() {
        requestCounter.set(0);
    }

    /**
     * Same join-then-share pattern; the five descriptive values land in doStartShareGeoLocation's
     * path, name, size and thumbnail parameters by position.
     */
    public void startShareGeoLocation(String title, String address, double latitude, double longitude, String description,
                                      Map<String, String> extras, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareGeoLocation");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share geo location, join file share successfully!");
                    LiveMeetManager.this.doStartShareGeoLocation(title, address, latitude, longitude, description, extras, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share geo location failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareGeoLocation(title, address, latitude, longitude, description, extras, callback);
        }
    }

    public Board getBinder() {
        if (getMeetSession() == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null!");
            return null;
        }
        return getMeetSession().getBinderInfo();
    }

    /**
     * Same join-then-share pattern for links.
     */
    public void startShareUrlFile(String url, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareUrlFile");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share url files, join file share successfully!");
                    LiveMeetManager.this.doStartShareUrlFile(url, name, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share url files failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareUrlFile(url, name, callback);
        }
    }

    public void shareLink(String url, String name, MeetCallback<Void> callback) {
        startShareUrlFile(url, name, callback);
    }

    /**
     * Null when video is not joined.
     */
    public CameraManager.CameraFacing getCurrentCamera() {
        RoomController controller = getVideoProvider();
        if (controller == null) {
            return null;
        }
        return controller.getCameraManager().getCameraFacing();
    }

    public boolean isCallEventsEnabled() {
        return callEventsEnabled;
    }

    /**
     * Rejoins VoIP with the mute status saved by {@link #saveAndLeaveVoip()} if it belongs to the current session.
     */
    public void restoreVoip() {
        // Both keys are removed before any check, so a saved state is used at most once, even when
        // it does not match this session.
        boolean isMuted = PrefsHelper.getBoolean(KEY_MEET_SAVED_MUTE_STATUS, false);
        String sessionId = PrefsHelper.getString(KEY_MEET_SAVED_SESSION_ID, "");
        PrefsHelper.remove(KEY_MEET_SAVED_MUTE_STATUS);
        PrefsHelper.remove(KEY_MEET_SAVED_SESSION_ID);
        if (getMeetSession() != null) {
            Log.i(TAG, "restoreVoip: sessionId={}", sessionId);
            if (sessionId != null && !TextUtils.isEmpty(sessionId) && sessionId.equals(getMeetSession().getSessionId())) {
                MeetingParticipant myself = getMeetSession().getMyself();
                if (myself != null) {
                    Log.i(TAG, "restoreVoip: myself={}", myself);
                    // VoIP rejoins only when myself's video state is None, with the speaker on.
                    if (myself.getVideoState() == MeetingParticipant.VideoState.None) {
                        // MODE_NORMAL is set before joining VoIP with the
                        // saved mute flag.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        joinAudioWithVoip(isMuted, true, null);
                    }
                }
            }
        }
    }

    /**
     * The path limit is checked before the session: an over-limit file fails with 772 even outside
     * a meet.
     */
    public void startShareMediaFile(MediaPickResult.VideoItem pickResult, MeetCallback<Void> callback) {
        if (UsageLimitUtils.checkFilePathLimit(pickResult.file.getPath())) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(772));
            }
            return;
        }
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share video file, join file share successfully!");
                    LiveMeetManager.this.doStartShareMediaFile(pickResult, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share video file failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareMediaFile(pickResult, callback);
        }
    }

    public void shareVideoFileEntry(MediaPickResult.VideoItem pickResult, MeetCallback<Void> callback) {
        startShareMediaFile(pickResult, callback);
    }

    public ParticipantList getChatSession() {
        return chatSession;
    }

    public boolean isIgnoringEvents() {
        return ignoreEvents;
    }

    /**
     * Finds the account by id with a linear search. With accounts [a1, a2] and the key "a2", the
     * loop stops on the second; a key matching none leaves account null and fails with 404.
     */
    public void retrieveMeetBinder(String accountKey, String meetKey, ResultCallback<Board> callback) {
        Iterator<AccountEntity> iterator = new AccountInteractorImpl().listAccounts()
                .iterator();
        AccountEntity account;
        do {
            if (!iterator.hasNext()) {
                account = null;
                break;
            }
            account = iterator.next();
        } while (!TextUtils.equals(accountKey, account.getId()));
        if (account == null) {
            Log.w(TAG, "retrieveMeetBinder: invalid account!");
            if (callback != null) {
                callback.onError(404, "account not found");
            }
            return;
        }
        // The status query carries only the non-empty account id and meet key.
        Request request = new Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(account.getId())) {
            request.addDataItem("account_id", account.getId());
        }
        if (!TextUtils.isEmpty(meetKey)) {
            request.addDataItem("meet_key", meetKey);
        }
        ApiClient apiClient = SessionManager.getApiClient();
        if (apiClient != null) {
            apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    if (response.isSuccess()) {
                        Board board = null;
                        if (response.getData() != null) {
                            board = new Board(response.getData().getString("board_id"));
                            String status = response.getData().getString("meet_status");
                            Log.d(TAG, "retrieveMeetBinder: status={}", status);
                            // A meet_status of MEET_ENDED marks the returned board as ended; any
                            // other status leaves it unmarked.
                            if ("MEET_ENDED".equals(status)) {
                                board.setMeetEnded(true);
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(board);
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

    /**
     * Path limit, then session, then the join-then-share pattern for video files.
     */
    public void startShareVideoFile(String path, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareVideoFile");
        if (UsageLimitUtils.checkFilePathLimit(path)) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(772));
            }
            return;
        }
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share video file, join file share successfully!");
                    LiveMeetManager.this.doStartShareVideoFile(path, name, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share video file failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareVideoFile(path, name, callback);
        }
    }

    public MeetingUi getCoBrowse() {
        return coBrowse;
    }

    public MeetingUi getCoBrowseSession() {
        return getCoBrowse();
    }

    public MeetingUi getCoBrowseInfo() {
        return getCoBrowse();
    }

    /**
     * Whether the meet's video component runs, not whether this device joined video or my camera
     * is on.
     */
    public boolean isVideoEnabled() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetingSdk.FeatureType.Video);
    }

    /**
     * Only looks up the meet board; isAudio is sent as the fetch_latest parameter.
     */
    public void joinMeet(String meetId, boolean isAudio, ResultCallback<UserBinder> resultCallback) {
        retrieveMeetBinder(meetId, isAudio, false, resultCallback);
    }

    /**
     * Path limit, then session, then the join-then-share pattern for web notes.
     */
    public void startShareWebNote(String path, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWebNote");
        if (UsageLimitUtils.checkFilePathLimit(path)) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(772));
            }
            return;
        }
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share web note, join file share successfully!");
                    LiveMeetManager.this.doStartShareWebNote(path, name, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share web note failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareWebNote(path, name, callback);
        }
    }

    public void shareWebNote3(String path, String name, MeetCallback<Void> callback) {
        startShareWebNote(path, name, callback);
    }

    public MeetContentController getFileShare() {
        return filePresenter;
    }

    public MeetContentController getShareSession() {
        return getFileShare();
    }

    /**
     * Reads the session's screen-sharing state; layoutManager separately holds a joined screen
     * share panel.
     */
    public boolean isScreenSharing() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isScreenSharing();
    }

    /**
     * The whiteboard takes the app's screen size, index 0 as width and index 1 as height.
     */
    public void startShareWhiteBoard(String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWhiteBoard");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share WhiteBoard, join file share successfully!");
                    int[] size = AppUtils.getScreenSize(LiveMeetManager.this.application);
                    LiveMeetManager.this.doStartShareWhiteBoard(size[0], size[1], name, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share WhiteBoard failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            int[] size = AppUtils.getScreenSize(application);
            doStartShareWhiteBoard(size[0], size[1], name, callback);
        }
    }

    public void shareWhiteBoard3(String name, MeetCallback<Void> callback) {
        startShareWhiteBoard(name, callback);
    }

    /**
     * Reads under the lock; null outside a meet.
     */
    public RosterParticipant getHostRoster() {
        synchronized (lock) {
            if (meetSession == null) {
                Log.e(TAG, "getHostRoster failed for session provider is null!");
                return null;
            }
            return (RosterParticipant) meetSession.getHostRoster();
        }
    }

    /**
     * Takes the host from the session's host user rather than from its host roster.
     */
    public RosterParticipant getHostRoster2() {
        return getMeetSession() == null ? null : getMeetSession().getHostUser();
    }

    public boolean isReconnecting() {
        return isReconnectingFlag;
    }

    /**
     * Saves the current VoIP mute status and session id, then leaves the audio.
     */
    public void saveAndLeaveVoip() {
        if (getMeetSession() != null && getMeetSession().getSessionId() != null) {
            MeetingParticipant myself = getMeetSession().getMyself();
            if (myself != null) {
                Log.i(TAG, "saveAndLeaveVoip: myself={}", myself);
                // Nothing is saved or left when myself's video state is None; the saved mute flag
                // is whether that state is Mute.
                if (myself.getVideoState() != MeetingParticipant.VideoState.None) {
                    PrefsHelper.putBoolean(KEY_MEET_SAVED_MUTE_STATUS,
                            myself.getVideoState() == MeetingParticipant.VideoState.Mute);
                    PrefsHelper.putString(KEY_MEET_SAVED_SESSION_ID, getMeetSession().getSessionId());
                    leaveAudio(null);
                }
            }
        }
    }

    /**
     * The URI's size is checked first, so an over-limit file fails with 772 before the session
     * check.
     */
    public void startShareWithFile(Uri uri, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithFile() uri=" + uri);
        if (UsageLimitUtils.checkFileSizeLimit(FileInfo.fromUri(BinderAppManager.getAppContext(), uri).getSize())) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(772));
            }
            return;
        }
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share files, join file share successfully!");
                    LiveMeetManager.this.doStartShareFileUri(uri, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share files failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareFileUri(uri, callback);
        }
    }

    public void shareFileWithUri(Uri uri, MeetCallback<Void> callback) {
        startShareWithFile(uri, callback);
    }

    /**
     * False when the session reports screen sharing but no panel is held; otherwise the session's
     * screen share component decides.
     */
    public boolean isScreenSharingStarted() {
        MeetSessionCore session = getMeetSession();
        if (session == null) {
            return false;
        }
        if (isScreenSharing() && getScreenShare() == null) {
            Log.d(TAG, "isScreenSharingStarted, false as ScreenShareProvider does not exist");
            return false;
        }
        return session.isComponentStarted(MeetingSdk.FeatureType.ScreenShare);
    }

    public boolean isScreenShareActive() {
        return isScreenSharingStarted();
    }

    public boolean isSharingStarted() {
        return isScreenSharingStarted();
    }

    public boolean isAutoRejoinDisabled() {
        return autoRejoinDisabled;
    }

    /**
     * Path limit, then session, then the join-then-share pattern for file paths.
     */
    public void startShareWithFile(String path, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithFile");
        if (UsageLimitUtils.checkFilePathLimit(path)) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(772));
            }
            return;
        }
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFileShare() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share files, join file share successfully!");
                    LiveMeetManager.this.doStartShareFile(path, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e(TAG,
                            "start share files failded, join file share failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                }
            });
        } else {
            doStartShareFile(path, callback);
        }
    }

    public void shareFile(String path, MeetCallback<Void> callback) {
        startShareWithFile(path, callback);
    }

    /**
     * True when any of file presenting, a started screen share or co-browse is on.
     */
    public boolean isSharingActive() {
        return isFilePresenting() || isScreenSharingStarted() || isCoBrowsing();
    }

    public boolean hasSharingContent() {
        return isSharingActive();
    }

    /**
     * Whether the sharing panel's own content is on, for the presenter too: shared pages or a
     * co-browse. A screen share is not: its presenter gets the pause panel.
     */
    public boolean isInSharing() {
        return isFilePresenting() || isCoBrowsing();
    }

    /**
     * Turns on my video with the given camera, joining the video first if needed.
     */
    public void turnOnMyVideo(int cameraId, MeetCallback<Void> callback) {
        // cameraId is used as an index into CameraFacing.values(), so -1 is rejected here with
        // code 2, and any other value must fall inside that array.
        if (cameraId == -1) {
            Log.e(TAG, "<cameraId> invalid!");
            if (callback != null) {
                callback.onFailed(new MeetError() {
                    @Override
                    public String getMessage() {
                        return "<cameraId> invalid!";
                    }

                    @Override
                    public int getCode() {
                        return 2;
                    }
                });
            }
            return;
        }
        // With video joined, the camera switches directly; otherwise joinVideo2 runs first, and
        // the switch follows its success. A null callback is replaced by one that only logs.
        if (isVideoActive()) {
            turnOnMyVideo(CameraManager.CameraFacing.values()[cameraId], callback == null ? new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo(), success");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnOnMyVideo(), code={}, message={}", Integer.valueOf(error.getCode()), error.getMessage());
                }
            } : callback);
        } else {
            joinVideo2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    LiveMeetManager.this.turnOnMyVideo(CameraManager.CameraFacing.values()[cameraId], callback == null ? new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.i(TAG, "turnOnMyVideo(), success");
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e(TAG, "turnOnMyVideo(), code={}, message={}", Integer.valueOf(error.getCode()),
                                    error.getMessage());
                        }
                    } : callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "joinVideo(), errorCode={}, errorMessage={}", Integer.valueOf(error.getCode()),
                            error.getMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        }
    }

    public void turnOnMyVideo3(int cameraId, MeetCallback<Void> callback) {
        turnOnMyVideo(cameraId, callback);
    }

    /**
     * True between a successful joinVideo2 and a quitVideo2, video disconnect or cleanup.
     */
    public boolean isVideoActive() {
        return videoProvider != null;
    }

    public boolean isVideoStarted() {
        return isVideoActive();
    }

    public boolean isVideoJoined() {
        return isVideoActive();
    }

    /**
     * Sends the END_MEET action to the meet service through startService.
     */
    public void stopMeetService() {
        Log.i(TAG, "stopMeetService()");
        Intent srv = new Intent(BinderAppManager.getAppContext(), MeetService.class);
        srv.setAction("belrazo.intent.action.END_MEET");
        BinderAppManager.getAppContext().startService(srv);
    }

    public CoreSession getAudioRouter() {
        return audioRouter;
    }

    public CoreSession getCoreProvider() {
        return getAudioRouter();
    }

    public CoreSession getAudioSession() {
        return getAudioRouter();
    }

    public boolean isVideoJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }

    /**
     * The service is stopped only on Android Q and later.
     */
    public void stopScreenShareService() {
        Log.d(TAG, "stopScreenShareService()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(BinderAppManager.getAppContext(), ScreenShareService.class);
            BinderAppManager.getAppContext().stopService(intent);
        }
    }

    /**
     * Sends one DTMF character through the session; outside a meet it only logs.
     */
    public void sendDtmf(char c) {
        if (getMeetSession() != null) {
            getMeetSession().sendDtmfCode(c);
        } else {
            Log.w(TAG, "sendDtmfCode: session provider is invalid");
        }
    }

    /**
     * The latest audio stream entry per participant id from onStreamsChanged; cleared by cleanup.
     */
    private HashMap<String, ConnectionController.ParticipantEntry> participantAudio = new HashMap<>();

    /**
     * True when my camera was on at onBackground; onForeground reopens the camera with the saved
     * facing and clears it.
     */
    private boolean stateFlag;

    private boolean pendingFlag;

    /**
     * Video is quit while the app is in the background; the camera facing and thumbnail mode are
     * saved first so onForeground can restore them.
     */
    @Override
    public void onBackground() {
        logInfo(TAG, "onBecameBackground()");
        VideoView view = videoView;
        if (view != null) {
            thumbsMode = view.getViewMode();
        }
        if (isVideoActive()) {
            if (isAudioEnabled2()) {
                saveCameraFacing(getCurrentCamera());
                stateFlag = true;
            }
            quitVideo2();
        }
    }

    @Override
    public void onForeground(Activity activity) {
        logInfo(TAG, "onBecameForeground()");
        if ((isVideoEnabled() || stateFlag) && !isVideoActive()) {
            joinVideo2(
                    new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            if (stateFlag && getSavedCameraFacing() != null) {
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
                                stateFlag = false;
                            }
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
                                    error.getMessage());
                        }
                    });
        }
    }

    /**
     * Completes with null outside a meet. With a linked chat client, a MeetImpl is built from the
     * meet settings; otherwise the anonymous user is fetched first through AnonymousUserCallback.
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
                        .getAnonymousUser(new AnonymousUserCallback(this, meetId, callback));
            }
        }
    }

    public void getMeet(ResultCallback<Meet> callback) {
        getMeetObj(callback);
    }

    /**
     * Creates the call controller lazily and joins the call meet with it.
     */
    public void joinAudioCall(Meet myMeet, ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinAudioCall");
        if (audioCallManager == null) {
            audioCallManager = new CallController();
        }
        audioCallManager.joinCall(myMeet, callback);
    }

    /**
     * Fails with error 1 outside a meet and reports success when VoIP is already joined. On
     * success the auto flag is reset, the provider stored, 1794 posted and a fresh audio router
     * set up for the speaker and proximity.
     */
    public void joinAudioWithVoip(boolean mute, boolean useSpeaker, AudioJoinCallback callback) {
        logFormatted(TAG, "joinAudioWithVoip(), isMuted={}, speakOn={}", mute, useSpeaker);

        if (getMeetSession() == null) {
            Log.e(TAG, "Not in session, joinAudio failed!");
            if (callback != null) {
                callback.onError4(MeetErrors.create(1));
            }
            return;
        }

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
                                    // Speaker toasts are skipped during a call.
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
                                    // Clearing the provider lets a later joinAudioWithVoip start
                                    // again.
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
                                    // Each entry replaces the one stored for the same participant
                                    // id; 1797 is posted only for a non-empty list.
                                    for (ConnectionController.ParticipantEntry entry : participants) {
                                        participantAudio.put(
                                                entry.participant.getParticipantId(), entry);
                                    }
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
                                    resetAudioOnFlag();
                                    audioProvider = (DeviceManager) connectionController;
                                    MeetEventBus.post(new MeetEventBus.ObjectEvent(1794));

                                    // The session controller registered under the meet id decides
                                    // proximity monitoring below.
                                    final MeetSessionControllerImpl sessionProvider =
                                            (MeetSessionControllerImpl)
                                                    ActionListenerManager.getInstance()
                                                            .getObject(
                                                                    getMeetId(),
                                                                    "MeetSessionController");
                                    // A router from an earlier join is released before it is
                                    // replaced.
                                    if (audioRouter != null) {
                                        audioRouter.release();
                                    }
                                    audioRouter =
                                            new CoreSession(
                                                    BinderAppManager.getAppContext(),
                                                    true,
                                                    AppUtils.hasTelephony(
                                                            BinderAppManager.getAppContext()));

                                    // Proximity monitoring is on when no controller is registered
                                    // or its config enables it.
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

                                    audioRouter.setSpeakerOn(useSpeaker);
                                    // With the speaker off, audio routing is turned off as well.
                                    if (!useSpeaker) {
                                        audioRouter.setAudioRoutingEnabled(false);
                                    }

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
                                        callback.onError4(error);
                                    }
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void joinAudioWithVoip2(boolean mute, boolean useSpeaker, AudioJoinCallback callback) {
        joinAudioWithVoip(mute, useSpeaker, callback);
    }

    /**
     * Fails with 274 outside a meet and with 1296 before video is joined.
     */
    public void turnOnMyVideo(
            CameraManager.CameraFacing videoCaptureSource, final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        logFormatted(TAG, "turnOnMyVideo(), videoCaptureSource={}", videoCaptureSource);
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
                                                    + error.getCode()
                                                    + ", error message is "
                                                    + error.getMessage());
                                    logFormatted(TAG, "turnOnMyVideo() onFailed, error={}", error);
                                    audioEnabled2 = false;
                                    if (callback != null) {
                                        callback.onFailed(error);
                                    }
                                }
                            });
            // Set right after the switch is requested, so isAudioEnabled2 is already true while
            // the switch is pending; onFailed sets it back.
            audioEnabled2 = true;
        }
    }

    /**
     * Fails with 274 outside a meet and with 1296 without video, clearing the camera flag in both
     * cases.
     */
    public void turnOffMyVideo(final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOffMyVideo begin");
        logInfo(TAG, "turnOffMyVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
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

        // The flag and event 1032 with false follow at once; stopVideo's result goes only to the
        // caller's callback.
        getVideoProvider().getCameraManager().stopVideo(callback);
        audioEnabled2 = false;
        MeetEventBus.EntityEvent entityEvent = new MeetEventBus.EntityEvent(1032);
        entityEvent.payload = Boolean.FALSE;
        MeetEventBus.post(entityEvent);
        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    public void turnOffMyVideo2(MeetCallback<Void> callback) {
        turnOffMyVideo(callback);
    }

    /**
     * "" outside a meet.
     */
    public String getMeetId() {
        if (getMeetSession() == null) {
            return "";
        }
        return getMeetSession().getSessionId();
    }

    public String getMeetId2() {
        return getMeetId();
    }

    public String getSessionKey() {
        return getMeetId();
    }

    /**
     * "" outside a meet, without a live session or without a host roster.
     */
    public String getHostId() {
        if (getMeetSession() == null) {
            return "";
        }
        LiveSessionInteractor interactor = getMeetSession().getLiveSession();
        if (interactor != null) {
            return interactor.getHostRoster() == null ? "" : ((RosterParticipant) interactor.getHostRoster()).getUserId();
        }
        return "";
    }

    public long getJoinTime() {
        return joinTime;
    }

    /**
     * Completes only when a live session exists; otherwise the callback is not called.
     */
    public void fetchSessionInfo(ResultCallback<Void> callback) {
        LiveSessionInteractor interactor = getMeetSession().getLiveSession();
        if (interactor != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Outside a meet it only logs an error.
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

    public void updateVideoConfig(boolean primaryEnabled, boolean secondaryEnabled) {
        // Builds a fresh flag set. For example, an attendee whose camera may not be activated
        // calling (true, true) gets autoJoinVOIP true and autoStartVideo false, while a host gets
        // both true.
        MeetSettingsHolder.MeetFeatureFlags options = new MeetSettingsHolder.MeetFeatureFlags();
        options.autoJoinVOIP = primaryEnabled;
        // The second option is forced off when it is restricted and not allowed
        if (getInstance().isAttendee() && !MeetFeatureFlags.isCameraActivatable()) {
            options.autoStartVideo = false;
        } else {
            options.autoStartVideo = secondaryEnabled;
        }
        setMeetFlags(options);
    }

    /**
     * An empty key returns without calling back; without an API client it only logs an error.
     */
    public void getMeetTelConf(String sessionKey, ResultCallback<List<MeetFile>> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "getMeetTelConf(), <sessionKey> cannot be empty!");
            return;
        }
        ApiClient client = SessionManager.getApiClient();
        if (client != null) {
            Request request = new Request("READ_ORG_TELEPHONY_DOMAIN");
            request.setRequestId(UUID.randomUUID().toString());
            Log.i(TAG, "getMeetTelConf(), req={}", request);
            client.sendRequest(
                    request,
                    new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(Response response, String requestId) {
                            Log.i(TAG, "getMeetTelConf(), response={}", response);
                            if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                                ResponseData data = response.getData();
                                if (data != null) {
                                    String telConf = data.getString("telephone_conf");
                                    if (!StringUtils.isEmpty(telConf)) {
                                        try {
                                            JSONObject object = new JSONObject(telConf);
                                            List<MeetFile> list = new ArrayList<>();
                                            // Each entry's is_default and location are optional
                                            // and default to false and an empty string. The number
                                            // field and the numbers array are required: a
                                            // missing one throws JSONException, so the caller
                                            // receives null for the whole list instead of a
                                            // partial one.
                                            JSONArray array = object.getJSONArray("numbers");
                                            for (int i = 0; i < array.length(); i++) {
                                                MeetFile number = new MeetFile();
                                                JSONObject item = array.optJSONObject(i);
                                                number.setDefault(item.optBoolean("is_default"));
                                                number.setLocation(item.optString("location"));
                                                number.setNumber(item.getString("number"));
                                                list.add(number);
                                            }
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
                                // A success with no data or with an empty telephone_conf completes
                                // with null.
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            } else {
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

    /**
     * One chat per meet: refused outside a meet or when already joined. Added participants post
     * 2060; removed ones add one to requestCounter per entry and post 2058.
     */
    public void joinChat() {
        logInfo(TAG, "joinChat()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Session not joined and join chat failed!");
            return;
        }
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
                                    if (participants != null) {
                                        for (RosterEntry entry : participants) {
                                            entry.getParticipant();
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
                                    chatSession = dataPipe;
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e(
                                            TAG,
                                            "Join chat failed and error code is "
                                                    + error.getCode()
                                                    + ", error message is "
                                                    + error.getMessage());
                                    logFormatted(TAG, "joinChat() onFailed, error={}", error);
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Completes at once when already joined and fails with 274 outside a meet.
     */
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
                                    // A host-ready signal drops the local controller and posts
                                    // 518, so the next share joins file presenting again.
                                    filePresenter = null;
                                    MeetEventBus.post(new MeetEventBus.QuadEvent(518));
                                }
                            },
                            new MeetCallback<MeetingHost>() {

                                @Override
                                public void onCompleted(MeetingHost meetingHost) {
                                    Log.i(TAG, "Join file presenting successfully!");
                                    // The controller gets the content listener, its annotator gets
                                    // the annotation listener, and a chat content filter is set
                                    // before the caller hears success.
                                    filePresenter = (MeetContentController) meetingHost;
                                    filePresenter.addContentListener(shareEventsListener);
                                    meetingHost.getAnnotator().addListener(recordingListener);
                                    filePresenter.setChatContentFilteredListener(
                                            new OnChatContentFilteredListener() {
                                                @Override
                                                public void onChatContentFiltered(
                                                        ChatContent content, ChatContentFilter filter) {
                                                    // Content types AppUtils does not accept are refused
                                                    // with an alert, and accepted ones are passed; a
                                                    // null filter gets no decision.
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
                                                    + error.getCode()
                                                    + ", error message is "
                                                    + error.getMessage());
                                    if (callback != null) {
                                        callback.onFailed(error);
                                    }
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void joinFileShare2(MeetCallback<Void> callback) {
        joinFileShare(callback);
    }

   /**
    * Proximity gate set by setProximityEnabled or setEnabled; startSession creates the wake lock
    * when it is true.
    */
   private boolean enabled;

   public void setTimestamp(long timestamp) {
      this.joinTime = timestamp;
   }

   public void setConnectedTime(long timestamp) {
      setTimestamp(timestamp);
   }

   /**
    * Does nothing until initWakeLock has created the lock, and nothing while it is already held.
    */
   public void acquireWakeLock() {
      if (this.wakeLock != null && !this.wakeLock.isHeld()) {
         this.wakeLock.acquire();
      }

   }

   public String getSessionCode() {
      return this.getMeetSession() == null ? "" : this.getMeetSession().getSessionId();
   }

   /**
    * Full join path: board lookup, capability check, then joinMeetWithAccount, with the speaker
    * on.
    */
   public void joinMeet(String meetId, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, null, true, listener, joinListener);
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Reference counting is switched off first, so one release frees the lock however often acquire
    * ran, and releasing a lock that is not held does not throw.
    */
   public void releaseWakeLock() {
      if (this.wakeLock != null) {
         this.wakeLock.setReferenceCounted(false);
         this.wakeLock.release();
      }

   }

   /**
    * The domain URL and the session id joined with "/"; null outside a meet.
    */
   public String getMeetUrl() {
      if (this.getMeetSession() == null) {
         Log.e("LiveMeetManager", "getMeetUrl failed for session provider is null!");
         return null;
      } else {
         return String.format("%s/%s", BinderAppManager.getInstance().getDomainUrl(),
            this.getMeetSession().getSessionId());
      }
   }

   public String getMeetLink() {
       return getMeetUrl();
   }

   /**
    * Same as joinMeet, with a board id passed along.
    */
   public void joinMeetInBinder(String meetId, String binderId, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, binderId, true, listener, joinListener);
   }

   /**
    * Unlocks the session; outside a meet the callback is not called.
    */
   public void stopSession(ResultCallback<Void> callback) {
      if (this.getMeetSession() != null) {
         this.getMeetSession().unlockSession(callback);
      }

   }

   /**
    * The session's screen share bitmap; null outside a meet.
    */
   public Bitmap getMonitorBitmap() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "getMonitorBitmap failed for session provider is null!");
         return null;
      } else {
         return this.getMeetSession().getScreenShareBitmap();
      }
   }

   public Bitmap getScreenBitmap() {
      return getMonitorBitmap();
   }

   /**
    * Looks up the board locally to compare my org with the host's. The result, true only when both
    * orgs are equal, goes to the capability check as its flag; a failed lookup still continues,
    * with false.
    */
   public void prepareAndJoinMeet(final String meetId, final String binderId, final boolean audioOn, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.retrieveMeetBinder(meetId, false, true, new ResultCallback<UserBinder>() {
         @Override
         public void onCompleted(UserBinder userBinder) {
            boolean inSameOrg = userBinder != null && userBinder.getHost() != null
               ? TextUtils.equals(SessionManager.getInstance().getCurrentUser().getOrgId(),
                  userBinder.getHost().getOrgId())
               : false;
            Log.i("LiveMeetManager", "retrieveMeetBinder: inSameOrg={}", inSameOrg);
            LiveMeetManager.this.joinMeetWithCheck(meetId, binderId, audioOn, listener, inSameOrg, joinListener);
         }

         @Override
         public void onError(int errorCode, String errorMessage) {
            Log.e("LiveMeetManager", "retrieveMeetBinder: errorCode={}, message={}", errorCode, errorMessage);
            LiveMeetManager.this.joinMeetWithCheck(meetId, binderId, audioOn, listener, false, joinListener);
         }
      });
   }

   /**
    * Outside a meet it only logs.
    */
   public void setPresenterTo(RosterParticipant rosterInfo) {
      logFormatted("LiveMeetManager", "setPresenterTo(), roster={}", rosterInfo);
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "setPresenterTo failed for session provider is null!");
      } else {
         Log.i("LiveMeetManager", "set presenter to " + rosterInfo);
         this.getMeetSession().setPresenterTo(rosterInfo);
      }
   }

   /**
    * Error 259 outside a meet.
    */
   public void unmutePeers(List<MeetingParticipant> rosters, MeetCallback<Void> callback) {
      logInfo("LiveMeetManager", "unmutePeers()");
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "unmutePeers failed for session provider is null!");
         if (callback != null) {
            callback.onFailed(MeetErrors.create(259));
         }

      } else {
         this.getMeetSession().unmutePeers(rosters, callback);
      }
   }

   public void unmutePeers2(List<MeetingParticipant> rosters, MeetCallback<Void> callback) {
      unmutePeers(rosters, callback);
   }

   /**
    * STOPPED outside a meet.
    */
   public MeetSessionModel.RecordingState getSessionStatus() {
      return this.getMeetSession() == null
         ? MeetSessionModel.RecordingState.STOPPED
         : this.getMeetSession().getRecordingStatus();
   }

   public void joinMeetWithAudio(String meetId, boolean audioOn, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, null, audioOn, listener, joinListener);
   }

   /**
    * Proximity gate for the wake lock; logged on each change.
    */
   public void setProximityEnabled(boolean enable) {
      Log.i("LiveMeetManager", "setProximityEnabled: enabled={}", enable);
      this.enabled = enable;
   }

   /**
    * Pushes the loaded restrictions to the meet board as settings, each one tri-state: 2 leaves
    * its key unsent, and 0 or 1 writes "0" or "1".
    */
   public void syncMeetSettings() {
      if (this.getMeetSession() != null) {
         Board binder = this.getMeetSession().getBinderInfo();
         BoardInteractor3 interactor = new FileInteractor2(binder);
         MeetConfigLoader.MeetRestrictions restrictions = MeetConfigLoader.getInstance().loadFeaturesFromSession();
         Map<String, String> attrs = new HashMap<>();
         // For most keys, value 1 writes "1": videoRestriction 1 gives MEET_WITHOUT_VIDEO "1", and
         // 0 gives "0".
         if (restrictions.shareFileRestriction != 2) {
            attrs.put("MEET_WITHOUT_SHARE_FILE", restrictions.shareFileRestriction == 1 ? "1" : "0");
         }

         if (restrictions.sharingRestriction != 2) {
            attrs.put("MEET_WITHOUT_SHARING", restrictions.sharingRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeAnnotateRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_ANNOTATE",
               restrictions.attendeeAnnotateRestriction == 1 ? "1" : "0");
         }

         if (restrictions.inviteRestriction != 2) {
            attrs.put("MEET_WITHOUT_INVITE", restrictions.inviteRestriction == 1 ? "1" : "0");
         }

         if (restrictions.videoRestriction != 2) {
            attrs.put("MEET_WITHOUT_VIDEO", restrictions.videoRestriction == 1 ? "1" : "0");
         }

         if (restrictions.audioRestriction != 2) {
            attrs.put("MEET_WITHOUT_AUDIO", restrictions.audioRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeInviteRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_INVITE",
               restrictions.attendeeInviteRestriction == 1 ? "1" : "0");
         }

         if (restrictions.participantListRestriction != 2) {
            // This key and those for auto-join audio, mute on entry and the two unmute-all
            // switches are inverted: value 0 writes "1", so autoJoinAudio 0 gives
            // MEET_AUTO_JOIN_AUDIO "1".
            attrs.put("MEET_WITHOUT_PARTICIPANT", restrictions.participantListRestriction == 0 ? "1" : "0");
         }

         if (restrictions.autoJoinAudio != 2) {
            attrs.put("MEET_AUTO_JOIN_AUDIO", restrictions.autoJoinAudio == 0 ? "1" : "0");
         }

         if (restrictions.attendeeUnmuteRestriction != 2) {
            attrs.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE",
               restrictions.attendeeUnmuteRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeMuteOnEntry != 2) {
            attrs.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", restrictions.attendeeMuteOnEntry == 0 ? "1" : "0");
         }

         if (restrictions.attendeeVideoRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_VIDEO",
               restrictions.attendeeVideoRestriction == 1 ? "1" : "0");
         }

         if (restrictions.hostUnmuteAll != 2) {
            attrs.put("MEET_HOST_ENABLE_UNMUTE_ALL", restrictions.hostUnmuteAll == 0 ? "1" : "0");
         }

         if (restrictions.presenterUnmuteAll != 2) {
            attrs.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", restrictions.presenterUnmuteAll == 0 ? "1" : "0");
         }

         // With every restriction at 2, nothing is sent; the update's result is ignored.
         if (attrs.size() > 0) {
            interactor.updateSettings(attrs, new ResultCallback<Void>() {
               @Override
               public void onCompleted(Void aVoid) {
               }

               @Override
               public void onError(int errorCode, String errorMessage) {
               }
            });
         }

      }
   }

   /**
    * The user's own roster waits in the meet's waiting room (a locked meet) until the host lets them in.
    */
   public static boolean isWaitingToBeLetIn() {
      // False outside a meet.
      RosterParticipant me = isMeetInProgress() ? instance.getMyRoster() : null;
      return me != null && me.getWaitingRoomStatus().isWaiting();
   }

   /**
    * Reads under the lock; null outside a meet.
    */
   public RosterParticipant getMyRoster() {
      synchronized (this.lock) {
         if (this.meetSession == null) {
            Log.e("LiveMeetManager", "getMyRoster failed for session provider is null!");
            return null;
         } else {
            return (RosterParticipant) this.meetSession.getMyself();
         }
      }
   }

   public void joinMeetWithAccount(final String meetId, final String meetKey, final boolean speakOn, final JoinListener listener, final AudioJoinCallback callback) {
      logFormatted("LiveMeetManager", "joinMeetWithAccount(), meetId={}, speakOn={}", meetId, speakOn);
      // This reads the static instance rather than this and calls equals on getMeetId(), so both
      // must be non-null. A matching meet only switches to full screen; it is not joined again.
      // The precondition check runs only for a different meet.
      if (instance.getMeetId().equals(meetId)) {
         FloatingMeetController.getInstance().showFullScreen();
         return;
      } else {
         MeetError error = this.checkMeetPreconditions(null);
         if (error != null) {
            if (listener != null) {
               listener.onError5(error.getCode(), error.getMessage());
            }

            return;
         }
      }

      // The join options carry the meet id, with meetKey as the password.
      MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
      options.meetId = meetId;
      options.password = meetKey;

      try {
         Log.i("LiveMeetManager", "joinMeetWithAccount begin!");
         MeetSessionFactory.getInstance().joinSession(this.application, "https://www.meetserver.example",
            SessionManager.getApiClient(), options, this.rosterEventsListener, new MeetCallback<MeetSessionCore>() {
               @Override
               public void onCompleted(MeetSessionCore data) {
                  Log.i("LiveMeetManager", "joinMeetWithAccount successfully!");
                  LiveMeetManager.logInfo("LiveMeetManager", "joinMeetWithAccount() onCompleted");
                  // Same wiring as startSession, but without wake lock creation or settings sync.
                  // The caller hears the session id before the waiting check, so a waiting join
                  // reports both onJoinCompleted and WAITING.
                  LiveMeetManager.this.commonUi.addListener(LiveMeetManager.this);
                  LiveMeetManager.this.meetSession = data;
                  data.setPresenterListener(LiveMeetManager.this.presenterEventsListener);
                  data.setSessionListener(LiveMeetManager.this.sessionEventsListener);
                  LiveMeetManager.this.setProximityEnabled(true);
                  if (listener != null) {
                     listener.onJoinCompleted(data.getSessionId());
                  }

                  // The chat, audio and video follow-up is packed into a MeetSessionListener,
                  // which runs now or is held until the host arrives.
                  LiveMeetManager.this.activeSession = LiveMeetManager.this.new MeetSessionListener(data, listener, speakOn, callback);
                  BinderNotificationManager.getInstance().notifyNotificationOpened(meetId);
                  List<MeetingParticipant> participants = LiveMeetManager.this.meetSession.getParticipants();
                  // Any participant flagged as host counts; a null list has none.
                  boolean isHost = false;
                  if (participants != null) {
                     for (MeetingParticipant p : participants) {
                        if (p != null && ((RosterParticipant) p).isHost()) {
                           isHost = true;
                           break;
                        }
                     }
                  }

                  // A personal room without a host present reports waiting instead of finishing the join.
                  Board binder = data.getBinderInfo();
                  if (binder != null && binder.isPersonalRoom() && !isHost) {
                     Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
                     if (listener != null) {
                        listener.onJoinStatus(JoinStatus.WAITING);
                     }

                     return;
                  }

                  // The follow-up runs at once, and the holder is cleared.
                  LiveMeetManager.this.activeSession.execute();
                  LiveMeetManager.this.activeSession = null;
               }

               @Override
               public void onFailed(MeetError error) {
                  Log.e("LiveMeetManager", "JoinSessionWithAccountForApp failed and error code is " + error.getErrorCode() + ", error message is " + error.getMessage());
                  LiveMeetManager.logFormatted("LiveMeetManager", "joinMeetWithAccount() onFailed, error={}", error);
                  if (listener != null) {
                     listener.onError5(error.getCode(), error.getMessage());
                  }

                  // On failure the auto flags are cleared, and the usage-limit helper gets the
                  // meet id and the code.
                  LiveMeetManager.this.resetAudioOnFlag();
                  LiveMeetManager.this.resetVideoOnFlag();
                  UsageLimitUtils.handleMeetUploadError(meetId, error.getCode());
               }
            });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Maps the requested state to start, resume, pause or stop with no callback; other values are
    * ignored.
    */
   public void setRecordingStatus(MeetSessionModel.RecordingState newStatus) {
      Log.i("LiveMeetManager", "setRecordingStatus(), newStatus=" + newStatus);
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "setRecordingStatus(), session provider cannot be null!");
      } else {
         if (newStatus == MeetSessionModel.RecordingState.STARTED) {
            this.getMeetSession().startRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.RESUMED) {
            this.getMeetSession().resumeRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.PAUSED) {
            this.getMeetSession().pauseRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.STOPPED) {
            this.getMeetSession().stopRecording(null);
         }

      }
   }

   public void setRecordingStatus2(MeetSessionModel.RecordingState newStatus) {
      setRecordingStatus(newStatus);
   }

   /**
    * Binds an element interactor to the page and hands it the JSON with true; the result is only
    * logged. A null page or empty JSON only logs a warning.
    */
   public void updateVector(Page vector, String json) {
      if (vector != null && !StringUtils.isEmpty(json)) {
         BoardInteractor interactor = new ElementsInteractorImpl();
         interactor.registerListener(vector, null);
         interactor.setNotification(json, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
               Log.i("LiveMeetManager", "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
               Log.e("LiveMeetManager", "updateVector(), errorCode={}, message={}", errorCode, errorMsg);
            }
         });
      } else {
         Log.w("LiveMeetManager", "updateWebNote(), <page> or <path> cannot be null!");
      }

   }

   public void updateVector2(Page vector, String json) {
       updateVector(vector, json);
   }

   /**
    * Runs a join held at WAITING at most once.
    */
   public void executePendingSession() {
      if (this.activeSession != null) {
         this.activeSession.execute();
         this.activeSession = null;
      }

   }

    /**
     * The host's meet screen is up: a join held back at WAITING (a personal room waiting for its
     * host) goes on.
     */
    public void onHostEntered() {
        executePendingSession();
    }

    /**
     * The meet screen exists: the floating window goes and the meet's notification (ring or
     * invitation) is cancelled; a passive end of an earlier meet no longer applies.
     */
    public void onMeetViewCreated() {
        endedPassively = false;
        FloatingMeetController.getInstance().reset();
        String meetId = getMeetId();
        if (!TextUtils.isEmpty(meetId)) {
            BinderNotificationManager.getInstance().cancelNotification(meetId);
        }
    }

    /**
     * The meet screen quits after its meet ended: the meet's services stop.
     */
    public void onMeetQuit() {
        endedPassively = false;
        stopScreenShareService();
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService();
        }
    }

    /**
     * True while the meet ended by someone else or by the server (not by this user's leave or end)
     * has not been finished by the meet screen.
     */
    public boolean isEndedPassively() {
        return endedPassively;
    }

    /**
     * Finishes a meet that ended passively, after the screen's save-files step: what is left of the
     * session is released and, with finishUi, the meet screens close.
     */
    public void finishEndedMeet(boolean finishUi) {
        Log.i(TAG, "finishEndedMeet(), finishUi={}", finishUi);
        endedPassively = false;
        if (meetSession != null) {
            cleanup();
        }
        if (finishUi) {
            ActivityTracker.getInstance().finishAllOf(ActivityNavigator.getActivityClass(4));
        }
    }

    /**
     * The host may save the meet's shared files when it ends (hasFilesToSave and the save-files
     * event apply from now on).
     */
    public void enableSavingFiles() {
        savingFilesEnabled = true;
        registerMeetActionListener();
    }

    /**
     * The meet asks to start screen sharing on entry (the meet binder's tag MEET_AUTO_SHARE_SCREEN
     * is "1").
     */
    public boolean isAutoScreenShare() {
        return MeetConfigLoader.getInstance().compareFlag("MEET_AUTO_SHARE_SCREEN", "1") == 0;
    }

    /**
     * The meet's topic, "" without a session.
     */
    public String getMeetTitle() {
        // MeetSessionCore.getMeetId answers the live session's topic.
        return getMeetSession() == null ? "" : getMeetSession().getMeetId();
    }

    /**
     * The meet board's object id, null without a session.
     */
    public String getBinderId() {
        LiveSessionInteractor liveSession = getMeetSession() == null ? null : getMeetSession().getLiveSession();
        return liveSession == null ? null : liveSession.getBinderId();
    }

    /**
     * The current meet: its id, its board's object id and its password (what joins it), or error
     * 274 without a meet.
     */
    public void retrieveMeetInfo(MeetInfoCallback callback) {
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onError(274, "no meet in progress");
            }
            return;
        }
        Board board = getBinder();
        if (callback != null) {
            callback.onCompleted(getMeetId(), getBinderId(), board == null ? null : board.getPassword());
        }
    }

   /**
    * audioHelper decides when set; otherwise MeetFeatureFlags.
    */
   public boolean isAutoStartVideoEnabled() {
      return this.audioHelper != null ? this.audioHelper.autoStartVideo : MeetFeatureFlags.isAutoStartVideoAllowed();
   }

   /**
    * A null call is ignored without calling back.
    */
   public void joinPbxCall(Call call, ApiCallback<CallSession> callback) {
      Log.i("LiveMeetManager", "joinPBXCall, call={}", call);
      if (call != null) {
         ChatClientImpl.getInstance().joinCall(call, callback);
      }

   }

   /**
    * None outside a meet.
    */
   public MeetingSdk.SessionState getRecordingStatus() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "Get recording status failed for session provider is null!");
         return MeetingSdk.SessionState.None;
      } else {
         return this.getMeetSession().getRecordingState();
      }
   }

   /**
    * A started meet whose session key matches the current meet only switches to full screen;
    * otherwise it joins by session key. A null meet only logs.
    */
   public void joinScheduledMeet(UserBinder meet, JoinListener listener) {
      if (meet == null) {
         Log.w("LiveMeetManager", "joinScheduledMeet(), <meet> cannot be null!");
      } else {
         if (meet.isMeetStarted() && StringUtils.equals(meet.getMeetSessionKey(), this.getMeetId())) {
            Log.i("LiveMeetManager", "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            FloatingMeetController.getInstance().showFullScreen();
            return;
         }

         this.joinMeet(meet.getMeetSessionKey(), listener, null);
      }
   }

   public LayoutManager getScreenShare() {
      return this.layoutManager;
   }

   /**
    * Completes at once when a panel is already held and fails with 274 outside a meet.
    */
   public void joinScreenShare(final MeetCallback<Void> callback) {
      logInfo("LiveMeetManager", "joinScreenShare()");
      if (this.getMeetSession() == null) {
         Log.e("LiveMeetManager", "Failed to join screen share for has not joined session yet!");
         if (callback != null) {
            callback.onFailed(MeetErrors.create(274));
         }

      } else if (this.getScreenShare() != null) {
         Log.w("LiveMeetManager", "Join screen share failed for we has joined screen share already!");
         if (callback != null) {
            callback.onCompleted(null);
         }

      } else {
         try {
            Log.i("LiveMeetManager", "join screen share begin!");
            this.getMeetSession().joinScreenShare(new MeetingPanel.PanelListener() {
               @Override
               public void onStopped(MeetingPanel panel) {
                  Log.i("LiveMeetManager", "join screen share=>screen share stopped!");
                  LiveMeetManager.this.onScreenShareEnded(null);
               }

               @Override
               public void onDisconnected(MeetingPanel panel, MeetError error) {
                  Log.e("LiveMeetManager", "join screen share=>screen share disconnected and error is " + error);
                  LiveMeetManager.this.onScreenShareEnded(error);
               }
            }, new MeetCallback<MeetingPanel>() {
               @Override
               public void onCompleted(MeetingPanel panel) {
                  Log.i("LiveMeetManager", "Join screen share successfully!");
                  LiveMeetManager.logInfo("LiveMeetManager", "joinScreenShare() onCompleted");
                  if (callback != null) {
                     callback.onCompleted(null);
                  }

                  LiveMeetManager.this.onScreenShareStarted(panel);
                  // setScreenShareHidden may run while the join is pending; a join that completes
                  // after hiding is quit at once.
                  if (LiveMeetManager.this.autoRejoinDisabled) {
                     Log.i("LiveMeetManager", "Screen share was blocked while joining; exiting to avoid race condition.");
                     LiveMeetManager.this.quitScreenShare2(null);
                  }

               }

               @Override
               public void onFailed(MeetError error) {
                  Log.e("LiveMeetManager", "Join screen failed and error code is " + error.getErrorCode() + ", error message is " + error.getMessage());
                  LiveMeetManager.logFormatted("LiveMeetManager", "joinScreenShare() onFailed, error={}", error);
                  if (callback != null) {
                     callback.onFailed(error);
                  }

               }
            });
            if (this.getMeetSession().getScreenShareProvider() != null) {
               // Only the state listener is set here; the floating view names are set by
               // startScreenShare2.
               this.getMeetSession().getScreenShareProvider().setStateListener(this.screenShareStateListener);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public void joinScreenShare2(MeetCallback<Void> callback) {
      joinScreenShare(callback);
   }

   /**
    * audioHelper decides when set; otherwise MeetFeatureFlags.
    */
   public boolean isAutoJoinVoipEnabled() {
      return this.audioHelper != null ? this.audioHelper.autoJoinVOIP : MeetFeatureFlags.isVoipAutoJoinAllowed();
   }

   @Deprecated
   public void joinMeetLegacy(String meetId, String meeKey, final JoinListener listener) {
      this.joinSessionAsAnonymous(meetId, meeKey, null, null, listener);
   }

   /**
    * For sensor type 8, a first reading of exactly 0.0 acquires the wake lock, and any other
    * reading releases it; other sensor types are ignored.
    */
   @Override
   public void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      if (event.sensor.getType() == 8) {
         if (values[0] == 0.0F) {
            this.acquireWakeLock();
         } else {
            this.releaseWakeLock();
         }
      }

   }

   /**
    * ActionPayload 167 rebuilds VoIP and video through resetSessionWithNewProxy; other types are
    * ignored.
    */
   @Subscribe
   public void onSubscribeEvent(ActionPayload event) {
      if (event.getType() == 167) {
         this.resetSessionWithNewProxy();
      }

   }

   /**
    * Null outside a meet.
    */
   public Page getSharingPage() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "getSharingPage failed for session provider is null!");
         return null;
      } else {
         return this.getMeetSession().getSharingEntity();
      }
   }


    /**
     * Join progress for the account and anonymous joins: an error, a waiting status, or completion
     * with the meet id.
     */
    public interface JoinListener {
        void onError5(int errorCode, String message);

        void onJoinStatus(JoinStatus status);

        void onJoinCompleted(String meetId);
    }

    /**
     * Refused with 258 while another meet runs; no precondition alert or online check runs here.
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
        options.meetId = sessionKey;
        options.name = name;
        options.email = email;
        options.note = note;
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        MeetSessionFactory.getInstance()
                .joinSession(
                        this.application,
                        "https://www.meetserver.example",
                        SessionManager.getApiClient(),
                        options,
                        this.rosterEventsListener,
                        new MeetCallback<MeetingSdk>() {

                            public void onCompleted(MeetingSdk session) {
                                Log.i(
                                        "LiveMeetManager",
                                        "joinSessionAsAnonymousForApp successfully!");
                                logInfo("LiveMeetManager",
                                        "joinSessionAsAnonymousForApp() onCompleted");
                                LiveMeetManager.this.commonUi
                                        .addListener(LiveMeetManager.this);
                                // The SDK result is cast to MeetSessionCore.
                                LiveMeetManager.this.meetSession = (MeetSessionCore) session;
                                LiveMeetManager.this.meetSession
                                        .setPresenterListener(LiveMeetManager.this.presenterEventsListener);
                                LiveMeetManager.this.meetSession
                                        .setSessionListener(LiveMeetManager.this.sessionEventsListener);
                                boolean isMyHost = false;
                                Board binderInfo = meetSession.getBinderInfo();
                                List<MeetingParticipant> participants = LiveMeetManager.this.meetSession
                                        .getParticipants();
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

                                // A personal room without a host reports WAITING and stores no
                                // pending join, so chat is not joined and executePendingSession
                                // has nothing to run. Otherwise chat is joined and completion is
                                // reported.
                                if (binderInfo != null && binderInfo.isPersonalRoom() && !isMyHost) {
                                    Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
                                    if (listener != null) {
                                        listener.onJoinStatus(LiveMeetManager.JoinStatus.WAITING);
                                    }

                                } else {
                                    LiveMeetManager.this.joinChat();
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
                                if (UsageLimitUtils.handleMeetUploadError(sessionKey, error.getCode())) {
                                }
                            }
                        });
    }

    /**
     * Follow-up for a completed account join, run by execute right away or later through
     * executePendingSession.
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

        /**
         * Joins chat first, then audio. With VoIP disabled, the callback gets 1025 whatever was
         * requested; otherwise VoIP joins when auto-join is on or the live session is a UC meet,
         * using autoJoin as the speaker choice, and in any other case the callback succeeds at
         * once. Auto-start video follows as in startSession.
         */
        public void execute() {
            LiveMeetManager.this.joinChat();
            boolean hasCallFlag = false;
            if (this.session != null) {
                LiveSessionInteractor liveSession = this.session.getLiveSession();
                if (liveSession != null && liveSession.isUCMeet()) {
                    hasCallFlag = true;
                }
            }

            Log.i("LiveMeetManager", "invoke: hasCallFlag={}", hasCallFlag);
            if (!MeetFeatureFlags.isVoipEnabled()) {
                Log.w("LiveMeetManager", "invoke: VoIP disabled!");
                if (this.joinCallback != null) {
                    this.joinCallback.onError4(MeetErrors.create(1025, "no VoIP privilege."));
                }
            } else if (LiveMeetManager.this.isAutoJoinVoipEnabled() || hasCallFlag) {
                LiveMeetManager.this
                        .joinAudioWithVoip(false, this.autoJoin, this.joinCallback);
            } else if (this.joinCallback != null) {
                this.joinCallback.onSuccess();
            }

            if (LiveMeetManager.this.isAutoStartVideoEnabled()) {
                Log.i("LiveMeetManager", "auto start video.");
                LiveMeetManager.this.turnOnMyVideo(MXCamerasUtil.getFrontCameraId(), null);
                LiveMeetManager.this.resetVideoOnFlag();
            }

        }
    }

    /**
     * Posts 263, then leaves the meet through leaveMeet3.
     */
    public void cancelReconnect() {
        Log.i("LiveMeetManager", "cancelReconnect: user click Cancel button");
        MeetEventBus.post(new MeetEventBus.ValueEvent(263));
        leaveMeet3(null);
    }

    /**
     * Does nothing; cleanup calls it with false.
     */
    @Deprecated
    public void setLegacyFlag(boolean enabled) {
    }

    /**
     * Returns the value of the binder tag with the given name, or the default value.
     */
    public String getParticipantValue(String key, String defaultValue) {
        if (getMeetSession() != null && getBinder() != null) {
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
     * Returns 258 with an alert when a meet is already running, 4 with an alert when offline, and
     * null otherwise; the listener is the alert's positive-button callback.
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
        if (SessionManager.getInstance().getConnectionState() != ApiClient.ConnectionState.CONNECTED) {
            Log.w("LiveMeetManager", "checkMeetPreconditions: offline");
            MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                    BinderAppManager.getString(R.string.Err_User_Not_Online), listener);
            return MeetErrors.create(4);
        }
        return null;
    }

    /**
     * Locks or unlocks the page editor with a logging callback chosen by enabled.
     */
    public void setPageEditor(Page page, boolean enabled) {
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

    /**
     * Locking calls syncBinders and unlocking calls leaveAll; a null page only logs.
     */
    public void lockWebEditor2(Page page, boolean lock, ResultCallback<Void> callback) {
        if (page == null) {
            Log.w("LiveMeetManager", "lockWebEditor(), <page> cannot be null!");
            return;
        }
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        if (lock) {
            interactor.syncBinders(callback);
        } else {
            interactor.leaveAll(callback);
        }
    }

    /**
     * Refuses with onFailed(null) while the session is screen sharing, so callbacks must accept a
     * null error. A held screen share panel is quit first; then file presenting is joined, and 517
     * is posted on success.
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

        if (getScreenShare() != null) {
            Log.d(
                    "LiveMeetManager",
                    "checkToJoinFileShare need quit screenshare firstly");
            quitScreenShare2(null);
        }

        joinFileShare(new MeetCallback<Void>() {
            public void onCompleted(Void aVoid) {
                Log.d("LiveMeetManager", "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(aVoid);
                }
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
     * Skips while the session is screen sharing or the share is hidden; otherwise it leaves file
     * presenting and joins the screen share, only logging the result.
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

        joinScreenShare(new MeetCallback<Void>() {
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
        // The flag is stored before anything else, so a join still in flight sees it; while the
        // session itself is screen sharing, nothing else changes.
        this.autoRejoinDisabled = hidden;
        if (isScreenSharing()) {
            return;
        }
        if (hidden) {
            if (isScreenSharingStarted()) {
                quitScreenShare2(null);
            }
        } else if (isScreenSharingStarted()) {
            joinScreenShare(null);
        }
    }

    /**
     * Only posts 528 for the UI; no co-browse is joined here.
     */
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
        if (getMeetSession() == null) {
            return new ArrayList<>();
        } else {
            return getMeetSession().getTelephonyCallinNumbers();
        }
    }

    /**
     * Number of removed chat participant entries since the last reset.
     */
    public int getConnectionCount() {
        return requestCounter.get();
    }

    /**
     * Goes through leaveOrEndMeet without forcing.
     */
    public void leaveMeet2(MeetCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /**
     * Leaves the meet, or ends it when the meet is connected or when forced.
     */
    public void leaveOrEndMeet(final boolean forceEnd, final MeetCallback<Void> callback) {
        // Decides by role: a host ends through endMeetIfHost, and a non-host force-ends with
        // forceEnd or leaves otherwise. Outside a meet the callback completes at once.
        Log.i("LiveMeetManager", "leaveOrEndMeet: forceEnd={}", forceEnd);

        if (isMeetInProgress()) {
            if (!instance.isHost()) {
                if (forceEnd) {
                    forceEndMeet(callback);
                } else {
                    leaveMeet3(callback);
                }
            } else {
                endMeetIfHost(callback);
            }
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(
                    "LiveMeetManager",
                    "leaveOrEndMeet failed for no meet in progress");
        }
    }

    /**
     * Completes at once when video is joined and fails with 274 outside a meet.
     */
    public void joinVideo2(MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "joinVideo()");
        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "Session not joined, join video failed!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (!isVideoActive()) {
            try {
                Log.d("LiveMeetManager", "joinVideo...");
                // Joining is set before the request, so checkToJoinOrLeaveVideo does not ask for a
                // second join meanwhile.
                videoStatus = VideoStatus.VideoStatusJoining;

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

                                // The provider is stored before 1033 and the caller's callback;
                                // checkToJoinOrLeaveVideo runs last to settle against the meet's
                                // video state.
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
                                // A failure returns the status to Unspecified, as does an
                                // exception below.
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

    /**
     * The view is detached and dropped even outside a meet or without joined video; the provider's
     * leave is not awaited, and the state flips to Left at once.
     */
    public void quitVideo2() {
        logInfo("LiveMeetManager", "quitVideo()");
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
        RoomController videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.leave(null);
        }

        this.videoProvider = null;

        videoStatus = VideoStatus.VideoStatusLeft;

        if (BinderSettings.getDispatcher() != null) {
            BinderSettings.getDispatcher().onVideoLeft();
        }

        audioEnabled2 = false;

        MeetEventBus.EntityEvent event = new MeetEventBus.EntityEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public VideoView getMainVideoController() {
        return getVideoView();
    }

    /**
     * False until enableSavingFiles for this meet; after that, whether the session has attendees.
     */
    public boolean hasFilesToSave() {
        if (!savingFilesEnabled) {
            return false;
        }
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "hasFilesToSave return false for session provider is null!");
            return false;
        }
        return getMeetSession().hasAttendees();
    }

    /**
     * Locks the session; nothing happens outside a meet.
     */
    public void startRecording(ResultCallback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().lockSession(callback);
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

    /**
     * Error 259 outside a meet.
     */
    public void muteAll(MeetCallback<Void> callback) {
        logInfo("LiveMeetManager", "muteAll()");
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrors.create(259));
            }
            return;
        }
        getMeetSession().muteAll(callback);
    }

    public void muteAll2(MeetCallback<Void> callback) {
        muteAll(callback);
    }

    /**
     * Stops audio.
     */
    public void leaveAudio(final MeetCallback<Void> callback) {
        Log.i("LiveMeetManager", "leaveAudio");
        logToMeetSdk("leaveAudio callback=" + callback);
        if (this.audioRouter != null) {
            this.audioRouter.release();
            this.audioRouter = null;
        }
        ConnectionController audioProvider = getAudioProvider();
        if (audioProvider != null) {
            audioProvider.leave(callback);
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

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
