/*
 * Coordinates one live meeting on top of a LiveSessionInteractor: joinSession starts or joins a
 * meet, the interactor's session, roster and media callbacks are relayed to the registered
 * listeners, and feature providers (chat, VoIP audio, video, screen share, file presenting,
 * co-browse) are created on demand. Each provider sits in its own field and also in
 * providerListeners, which fans out reconnect and end events. The reset methods remove a provider
 * from both places and release it. Most operations first require sessionValid, which only
 * setSessionValid can make true and cleanupSession clears, and several also insist on the main
 * thread. Ending goes through quitSession or forceEndSession, which set endingRequested so a later
 * onSessionEnded does not notify twice; cleanupSession then nulls the interactor and client, after
 * which most methods return early, null or false.
 */
package com.belrazo.meetsdk.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.meetsdk.ConnectionController;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingHost;
import com.belrazo.meetsdk.MeetingPanel;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.RoomController;
import com.belrazo.meetsdk.audio.AudioProvider;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.chat.ChatProvider;
import com.belrazo.meetsdk.cobrowse.CoBrowseProvider;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.FilePresentingProvider;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.meetsdk.video.VideoProvider;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the interactor's session, roster and media-status listener at once; initSdk hands this
 * instance to the interactor through init and setActivityListener, so the callbacks below receive
 * its events.
 */
public class MeetSessionCore extends MeetingSdk implements MeetSessionModel, LiveSessionInteractor.SessionListener, LiveSessionInteractor.RosterListener, LiveSessionInteractor.MediaStatusListener {


    /**
     * Receives onPresenterChanged and onHostChanged; set through setPresenterListener and may stay
     * null, in which case those events are only logged.
     */
    private RoleListener presenterListener;
    /**
     * Receives expiry, will-expire and up-to-date notices; when null, those events are only
     * logged.
     */
    private MeetExpiryListener sessionListener;
    /**
     * Created in initSdk and nulled only by cleanupSession; most accessors return null, false or
     * an empty value once it is gone.
     */
    private LiveSessionInteractor interactor;
    /**
     * Main meeting listener, supplied by joinSession and cleared by cleanupSession; the roster
     * callbacks read it into a local before the null check.
     */
    private MeetingSdkListener listener;
    /**
     * Reset to false in initSdk; onSessionUpdated sets it so onSessionUpToDate is delivered at
     * most once per instance.
     */
    private boolean meetInfoUpdated;
    /**
     * Holds the caller's start or join callback between a successful request and
     * onSessionKeyReceived, which completes it with the key and clears it.
     */
    private MeetCallback<String> sessionKeyCallback;
    /**
     * Told when the session ends, either from completeEnd, from onSessionEnded for unrequested
     * ends, from a reconnect timeout, or through onEndFailed when leaving or ending fails.
     */
    private EndCallback endCallback;
    /**
     * Client used for direct requests (mute, recording state) and binder value lookups; nulled by
     * cleanupSession.
     */
    private ApiClient sdk;

    /**
     * Gate for nearly every public operation; stays false until setSessionValid(true), and
     * cleanupSession resets it.
     */
    private boolean sessionValid = false;
    private Context context;
    /**
     * Every provider is added here when created and removed by its reset method; reconnect and
     * timeout events are broadcast to the whole list.
     */
    private ArrayList<ComponentListener> providerListeners = new ArrayList<>();
    private ChatProvider chatProvider;
    private VideoProvider videoProvider;
    private AudioProvider audioProvider;
    private FilePresentingProvider filePresentingProvider;
    /**
     * Set by quitSession and endSession and never cleared afterwards, so onSessionEnded stays
     * silent for the rest of this instance.
     */
    private boolean endingRequested = false;
    private ScreenShareProvider screenShareProvider;
    private CoBrowseProvider coBrowseProvider;
    private static final String TAG = "MeetSessionCore";
    /**
     * Set true just before leaveMeet or endMeet is sent and back to false when that request
     * completes or fails, or on cleanup; isEnding exposes it.
     */
    private boolean ending; // Used to indicate that Session is being ended.


    /**
     * Construction does all setup at once: initSdk creates the interactor and hooks the tracer, so
     * joinSession can be called straight away.
     */
    public MeetSessionCore(Context ctx, ApiClient apiClient, String packageName) {
        Log.i(TAG, "MxSessionCoreImpl context=" + ctx);
        this.context = ctx;
        initSdk(apiClient);
    }

    /**
     * Shared success path of quit and end: the end callback is told first, then the caller's
     * callback completes with null; either may be null.
     */
    private void completeEnd(final MeetCallback<Void> callback) {
        if (endCallback != null) {
            endCallback.onEnded();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Copies the participant's VoIP state from the audio provider onto the roster entry before
     * listeners see it; without an audio provider the status is set to null, so a participant
     * shows no audio state once VoIP is gone.
     */
    private void updateVoipStatus(RosterParticipant rosterParticipant) {
        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            MeetingParticipant.VideoState status = audioProvider.getVoipState(rosterParticipant.getParticipantId());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus=" + status);
            rosterParticipant.setAudioComponentStatus(status);
        } else {
            rosterParticipant.setAudioComponentStatus(null);
        }
    }

    /**
     * Builds one diagnostic line from the local participant's roster entry and sends it to the
     * server log; it returns silently when there is no interactor or no own roster yet. Called
     * after start and join succeed.
     */
    private void postUserInfo() {
        LiveSessionInteractor ls = interactor;
        if (ls == null) {
            return;
        }
        RosterParticipant myRoster = (RosterParticipant) ls.getMyRoster();
        if (myRoster == null)
            return;

        String timeZone = myRoster.getTimeZone();
        boolean isPresenter = myRoster.isPresenter();
        boolean isHost = myRoster.isHost();
        boolean isFlexible = interactor.isFlexible();
        String ret = "";
        ret += "TimeZone:" + timeZone;

        ret += " boardId=" + interactor.getBinderId();
        ret += " isFlexible:" + isFlexible;

        // The name label switches between HostName and AttendeeName according to the roster
        // entry's isHost flag.
        if (isHost) {
            ret += "HostName:" + myRoster.getFirstName() + " " + myRoster.getLastName();
        } else {
            ret += "AttendeeName:" + myRoster.getFirstName() + " " + myRoster.getLastName();
        }
        ret += "Email:" + myRoster.getEmail();

        ret += "isPresenter:" + isPresenter;
        postServerLog("[UserInfo]", ret);
    }





    /**
     * Refreshes the entry's audio status before forwarding, so listeners get the VoIP state as the
     * audio provider sees it; a null participant is still forwarded to onParticipantJoined.
     */
    @Override
    public void onRosterEnter(MeetingParticipant roster) {
        logWithLevel(500, "onRosterEnter participant=" + roster);
        Log.d(TAG, "onRosterEnter participant=" + roster);
        if (roster != null) {
            updateVoipStatus((RosterParticipant) roster);
        }
        // Read once into a local so the null check and the call use the same reference even if
        // cleanupSession clears the field in between.
        MeetingSdkListener listener = this.listener;
        if (listener != null) {
            listener.onParticipantJoined(this, roster);
        }
    }

    /**
     * Also the path the VoIP callbacks and join completion use to push a participant's refreshed
     * audio state to the listener.
     */
    @Override
    public void onRosterUpdate(MeetingParticipant roster) {
        logWithLevel(500, "onRosterUpdate participant=" + roster);
        Log.d(TAG, "onRosterUpdate participant=" + roster);
        if (roster != null) {
            updateVoipStatus((RosterParticipant) roster);
        }
        MeetingSdkListener listener = this.listener;
        if (listener != null) {
            listener.onParticipantUpdated(this, roster);
        }
    }

    /**
     * Unlike enter and update, the audio status is not refreshed here; the departing entry is
     * forwarded as it is.
     */
    @Override
    public void onRosterLeft(MeetingParticipant roster) {
        postServerLog(TAG, "onRosterLeft participant=" + roster);
        MeetingSdkListener listener = this.listener;
        if (listener != null) {
            listener.onParticipantLeft(this, roster);
        }
    }

    /**
     * Always posts to the server log, then mirrors the text locally by level: 500 debug, 400 info,
     * 300 warning, 200 error; any other level is posted but not written locally. Example:
     * logWithLevel(200, "joinChat failed") posts the text and writes it with Log.e.
     */
    private void logWithLevel(int level, String content) {
        postServerLog(TAG, content);
        switch (level) {
            case 500:
                Log.d(TAG, content);
                break;
            case 400:
                Log.i(TAG, content);
                break;
            case 300:
                Log.w(TAG, content);
                break;
            case 200:
                Log.e(TAG, content);
                break;
        }

    }

    /**
     * Providers are released in a fixed order: video, chat, VoIP, screen share, file sharing, then
     * co-browse.
     */
    private void clearComponents() {
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG, "clearComponentsBeforeFinish ");
        // Each reset does nothing when its provider is already null, so providers already dropped
        // by releaseComponents or their own stop listeners are skipped.
        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFileShareProvider();
        resetCoBrowseProvider();
    }

    /**
     * Removes the provider from the broadcast list before releasing it, so no reconnect or end
     * event reaches a released provider; nulling the field lets joinAudioWithVoip create a new
     * one.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider=" + this.audioProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            providerListeners.remove(this.audioProvider);
            this.audioProvider.release();
            this.audioProvider = null;
        }
    }

    /**
     * Returns true when the caller must stop: off the main thread it fails the callback with code
     * 5 and logs the message; on the main thread it returns false and does nothing else, which
     * lets callers write if (checkMainThread(...)) return.
     */
    private boolean checkMainThread(String message, MeetCallback<Void> callback) {
        boolean mainThread = MeetSessionFactory.isMainThread();
        if (!mainThread) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(5));
            }
            Log.e(TAG, message);
            return true;
        }

        return false;
    }

    /**
     * Chat is torn down with cleanup rather than release; the field is then nulled so a later
     * joinChat is not rejected with 1537.
     */
    private void resetChatProvider() {
        if (chatProvider != null) {
            providerListeners.remove(chatProvider);
            chatProvider.cleanup();
            chatProvider = null;
        }
    }

    /**
     * Called from the provider's stop listener and on a failed join; clearing the field is what
     * lets joinFilePresenting succeed again instead of failing with 769.
     */
    private void resetFileShareProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider=" + this.filePresentingProvider);
        if (filePresentingProvider != null) {
            providerListeners.remove(filePresentingProvider);
            filePresentingProvider.release();
            filePresentingProvider = null;
        }
    }

    /**
     * Reached from onFeatureStopped for CoBrowse, the UI error wrapper, a failed start and
     * releaseComponents; repeated calls are harmless because of the null check.
     */
    private void resetCoBrowseProvider() {
        Log.d(TAG, "resetCoBrowseProvider mCoBrowseProvider=" + this.coBrowseProvider);
        if (this.coBrowseProvider != null) {
            providerListeners.remove(this.coBrowseProvider);
            this.coBrowseProvider.release();
            this.coBrowseProvider = null;
        }
    }

    /**
     * Triggered by onVideoLeft or a failed join; afterwards onFeatureStarted for Video notifies
     * the listener again, since that check keys on this field.
     */
    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider=" + this.videoProvider);
        if (videoProvider != null) {
            providerListeners.remove(videoProvider);
            videoProvider.release();
            videoProvider = null;
        }
    }

    /**
     * Shared by joinScreenShare and startScreenShare, which fill the same field; clearing it frees
     * the slot for either of them.
     */
    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        if (screenShareProvider != null) {
            providerListeners.remove(screenShareProvider);
            screenShareProvider.release();
            screenShareProvider = null;
        }
    }

    /**
     * The interactor must exist before the tracer hook is installed, because the hook forwards
     * every traced line through it. cleanupSession removes the hook before nulling the interactor,
     * so the hook does not run against a null field.
     */
    private void initSdk(ApiClient apiClient) {
        Log.w(TAG, "init sdk=" + apiClient);
        this.sdk = apiClient;
        this.interactor = new LiveSessionInteractorImpl();
        this.interactor.init(apiClient, this, this);
        this.interactor.setActivityListener(this);
        this.meetInfoUpdated = false;
        MXTracer.setServerLogListener(new OnServerLogListener() {
            @Override
            public void onOutputServerLog(String level, int index, String serverlog) {
                MeetSessionCore.this.interactor.logServerEvent(level, serverlog);
            }
        });
    }

    /**
     * An empty meetId starts a new meet; any other value joins that meet with the given name,
     * email and password. On success the caller's callback is not completed yet: it is parked in
     * sessionKeyCallback and completed later by onSessionKeyReceived with the key. On failure it
     * gets the interactor's code and message, or the error is only logged when callback is null.
     */
    public void joinSession(JoinOptions config, final MeetCallback<String> callback, MeetingSdkListener listener) {
        logWithLevel(500, "joinSession config=" + config + " callback=" + callback);
        // Stored before the request so roster and session events arriving while the start or join
        // is pending already reach the listener.
        this.listener = listener;
        if (StringUtils.isEmpty(config.meetId)) {
            Log.i(TAG, "joinSession(), start Meet");
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            interactor.startMeet(config, new ResultCallback<String>() {
                @Override
                public void onCompleted(String s) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    postUserInfo();
                    // Parked until onSessionKeyReceived delivers the key; the string handed to
                    // this method is only logged.
                    sessionKeyCallback = callback;
                    logWithLevel(500, "Session is started sessionKey=" + s);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, errorMessage));
                    } else {
                        Log.e(TAG, "Session failed to start code" + errorCode + " message=" + errorMessage);
                    }

                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + config.meetId);
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            interactor.joinMeet(config.meetId, config.name, config.email, config.password, new ResultCallback<String>() {
                @Override
                public void onCompleted(String s) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    postUserInfo();
                    sessionKeyCallback = callback;
                    logWithLevel(500, "Session is joined sessionKey=" + s);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, errorMessage));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + errorCode + " message=" + errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Returns the page the interactor reports as shared, or null once the interactor is gone.
     */
    public Page getSharingEntity() {
        if (interactor == null)
            return null;
        return interactor.getSharingPage();
    }

    /**
     * lockSession, unlockSession, updateParticipant and setPreviewCallback only forward to the
     * interactor; after cleanupSession they do nothing and the given callback is never called.
     */
    public void lockSession(ResultCallback<Void> callback) {
        if (interactor != null)
            interactor.lockMeet(callback);
    }

    public void unlockSession(ResultCallback<Void> callback) {
        if (interactor != null)
            interactor.unlockMeet(callback);
    }

    public void updateParticipant(RosterParticipant participant, ResultCallback<Void> callback) {
        if (interactor != null)
            interactor.updateParticipant(participant, callback);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        if (interactor != null)
            interactor.setPreviewCallback(callback);
    }

    /**
     * Checks shared by the joins: the SDK must be initialized, a null callback or listener throws
     * instead of being reported, an invalid session fails with 259, and a chat already held fails
     * with 1537. The provider is registered in providerListeners before joining, so it receives
     * reconnect events even while the join is pending.
     */
    public void joinChat(ParticipantList.ParticipantListener listener, final MeetCallback<ParticipantList> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        MeetSessionFactory.ensureInitialized();
        if (callback == null || listener == null) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }

        if (this.chatProvider != null) {
            callback.onFailed(MeetErrors.fromCode(1537));
            logWithLevel(200, "joinChat chat_already_in_progress");
            return;
        }
        logWithLevel(500, "joinChat start");
        chatProvider = new ChatProvider(this.sdk, interactor);
        providerListeners.add(chatProvider);
        // A chat that stops on its own clears the slot, so a new joinChat is allowed afterwards.
        chatProvider.setStopListener(new ChatProvider.ChatListener() {
            @Override
            public void onStopped() {
                resetChatProvider();
            }
        });
        chatProvider.joinChat(listener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void o) {
                // Completes with the provider itself, which the caller then uses as its
                // ParticipantList.
                callback.onCompleted(chatProvider);
                logWithLevel(500, "joinChat completed");
            }

            @Override
            public void onFailed(MeetError meetError) {
                // The slot is reset before the caller is told, so the caller may retry joinChat
                // from inside onFailed.
                resetChatProvider();
                callback.onFailed(meetError);
                logWithLevel(200, "joinChat failed");
            }
        });

    }

    /**
     * Same checks as joinChat, with 1026 when audio is already held. init runs before the
     * listeners are attached and join is called; the two listeners keep roster entries' audio
     * status current while VoIP is connected.
     */
    public void joinAudioWithVoip(boolean isMuted, ConnectionController.ConnectionListener listener, final MeetCallback<ConnectionController> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        MeetSessionFactory.ensureInitialized();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }

        if (this.audioProvider != null) {
            callback.onFailed(MeetErrors.fromCode(1026));
            return;
        }

        logWithLevel(500, "joinAudioWithVoip start");
        this.audioProvider = new AudioProvider(this.context);
        providerListeners.add(this.audioProvider);
        this.audioProvider.init(this.sdk, this.interactor);
        // When VoIP ends the slot is cleared first, so the onRosterUpdate that follows for the
        // local participant finds no audio provider and sets its audio status to null.
        this.audioProvider.setVoipLeftListener(new DeviceManager.VoipLeftListener() {
            @Override
            public void onVoipLeft(ConnectionController audio) {
                postServerLog(TAG, "onVoipLeft");
                resetVoipProvider();
                onRosterUpdate(getMyself());
            }
        });
        this.audioProvider.setRosterListener(new DeviceManager.VoipRosterListener() {

            // Each reported audio roster is matched to a participant by rosterId and pushed
            // through onRosterUpdate, which re-reads the state from the provider. The loop stops
            // once the audio provider is gone, and ids with no match are only logged.
            @Override
            public void onRostersUpdated(List<AudioRoster> list) {
                if (interactor == null)
                    return;
                for (AudioRoster r : list) {
                    final MeetingParticipant.VideoState status;
                    if (r.isMuted) {
                        status = MeetingParticipant.VideoState.Mute;
                    } else {
                        status = MeetingParticipant.VideoState.Unmute;
                    }
                    if (audioProvider == null)
                        break;
                    RosterParticipant roster = (RosterParticipant) interactor.getParticipantById(r.rosterId);
                    if (roster != null) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + roster);
                    } else {
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + r.ssrc);
                    }
                }// for-loop
            }

            // An entry whose ssrc equals the local ssrc is the local user, taken from getMyRoster
            // with its audio status set to null; other entries are matched by uid. Each match is
            // then pushed through onRosterUpdate.
            @Override
            public void onRostersLeft(List<AudioRoster> list) {
                postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                if (interactor == null)
                    return;
                for (AudioRoster r : list) {
                    Log.d(TAG, "mAudioProvider==" + audioProvider);
                    if (audioProvider == null)
                        break;
                    RosterParticipant roster;
                    // longValue unboxes the local ssrc so it compares numerically with the entry's
                    // ssrc.
                    if (audioProvider.getLocalSsrc().longValue() == r.ssrc) {
                        roster = (RosterParticipant) interactor.getMyRoster();
                        roster.setAudioComponentStatus(null);
                    } else {
                        roster = (RosterParticipant) interactor.getParticipantByUid(r.ssrc);
                    }

                    if (roster != null) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + roster);
                    }
                }
            }
        });

        // Only the mute flag is set, so the caller's initial mute choice is what the provider's
        // join receives.
        DeviceManager.VoipJoinOptions options = new DeviceManager.VoipJoinOptions();
        options.muted = isMuted;
        this.audioProvider.join(options, listener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void o) {
                // The local participant is refreshed first, so listeners see the new audio state
                // before the caller's callback completes with the provider.
                if (interactor != null) {
                    RosterParticipant roster = (RosterParticipant) interactor.getMyRoster();
                    onRosterUpdate(roster);
                }
                callback.onCompleted(audioProvider);
                logWithLevel(500, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(MeetError meetError) {
                resetVoipProvider();
                callback.onFailed(meetError);
                logWithLevel(200, "Join audio failed and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
            }
        });
    }

    /**
     * Same checks as the other joins, with 1282 when video is already held; here the busy case is
     * handled by an else branch rather than an early return.
     */
    public void joinVideo(RoomController.RoomListener listener, final MeetCallback<RoomController> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip mSessionValid=" + this.sessionValid);
        MeetSessionFactory.ensureInitialized();
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        if (this.videoProvider != null) {
            callback.onFailed(MeetErrors.fromCode(1282));
        } else {
            logWithLevel(500, "joinVideo start");
            videoProvider = new VideoProvider(context);
            providerListeners.add(videoProvider);
            videoProvider.init(sdk, interactor);
            // When the video room is left the slot is cleared, but no roster update is pushed,
            // unlike the VoIP case.
            videoProvider.setVideoLeftListener(new VideoManager.VideoLeftListener() {
                @Override
                public void onVideoLeft(RoomController controller) {
                    postServerLog(TAG, "onVideoLeft");
                    resetVideoProvider();
                }
            });
            videoProvider.join(listener, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    callback.onCompleted(videoProvider);
                    logWithLevel(500, "joinVideo successfully");
                }

                @Override
                public void onFailed(MeetError meetError) {
                    resetVideoProvider();
                    callback.onFailed(meetError);
                    logWithLevel(200, "Failed to joinVideo and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                }
            });
        }
    }


    /**
     * Fails with 769 when a file presenting provider exists. The new provider is built with
     * context, client and interactor, gets its stop listener, then init, then join, in that order.
     */
    public void joinFilePresenting(MeetingHost.MeetingHostListener listener, final MeetCallback<MeetingHost> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + this.sessionValid);
        MeetSessionFactory.ensureInitialized();
        Log.i(TAG, "joinFilePresenting listener=" + listener);
        if (callback == null || listener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }

        if (this.filePresentingProvider != null) {
            callback.onFailed(MeetErrors.fromCode(769));
            return;
        }

        this.filePresentingProvider = new FilePresentingProvider(this.context, this.sdk, this.interactor);
        providerListeners.add(this.filePresentingProvider);
        // A presentation that stops on its own empties the slot, so joinFilePresenting can be
        // called again.
        this.filePresentingProvider.setStopListener(new MeetContentController.ActionCallback() {
            @Override
            public void onComplete() {
                Log.w(TAG, "onFilePresentingStopped");
                resetFileShareProvider();
            }
        });
        this.filePresentingProvider.init();
        this.filePresentingProvider.join(listener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void s) {
                callback.onCompleted(filePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetFileShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
                Log.e(TAG, "Failed to join File presenting and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });


    }

    /**
     * Fails with 514 when a screen share provider exists; this path calls the provider's join,
     * whereas startScreenShare fills the same slot through start.
     */
    public void joinScreenShare(MeetingPanel.PanelListener listener, final MeetCallback<MeetingPanel> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        MeetSessionFactory.ensureInitialized();
        if ((callback == null) || (listener == null)) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }

        if (this.screenShareProvider != null) {
            callback.onFailed(MeetErrors.fromCode(514));
            return;
        }

        postServerLog(TAG, "joinScreenShare create Provider");
        this.screenShareProvider = new ScreenShareProvider(this.context, this.sdk, this.interactor);
        providerListeners.add(this.screenShareProvider);
        this.screenShareProvider.setStopListener(new LayoutManager.ScreenShareListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        this.screenShareProvider.init();
        this.screenShareProvider.join(listener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Completes with the outer field, not with the callback's own argument.
                callback.onCompleted(MeetSessionCore.this.screenShareProvider);
                postServerLog(TAG, "Join screen share successfully");
                Log.i(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError meetError) {
                resetScreenShareProvider();
                callback.onFailed(meetError);
                postServerLog(TAG, "Failed to join screen share and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                Log.e(TAG, "Failed to join screen share and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
            }
        });
    }


    /**
     * Reports only a meeting end this instance did not request: after quitSession or
     * forceEndSession set endingRequested, the end is reported through completeEnd or the
     * end-failure path instead, so listeners are not told twice.
     */
    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");
        if (!endingRequested) {
            if (this.listener != null) {
                this.listener.onMeetingEnded(this);
            }
            if (this.endCallback != null) {
                this.endCallback.onEnded();
            }
        }


    }

    /**
     * Reconnection has given up: the listener hears onMeetingPaused, every registered provider
     * gets onSessionEnded, then the end callback fires. Providers stay in the list and their
     * fields are not cleared here.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");
        if (this.listener != null) {
            this.listener.onMeetingPaused(this);
        }
        for (ComponentListener list : providerListeners) {
            list.onSessionEnded();
        }
        if (this.endCallback != null) {
            this.endCallback.onEnded();
        }
    }

    /**
     * Listener first, then every provider, are told reconnection is under way;
     * onSessionReconnected notifies the same two audiences in the same order.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");
        if (this.listener != null) {
            this.listener.onReconnecting(this);
        }
        for (ComponentListener list : providerListeners) {
            list.onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");
        if (this.listener != null) {
            this.listener.onReconnected(this);
        }
        for (ComponentListener list : providerListeners) {
            list.onSessionReconnected();
        }
    }

    /**
     * Goes only to the expiry listener, not to the main listener, and nothing is torn down here.
     */
    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");
        if (this.sessionListener != null) {
            this.sessionListener.onMeetExpired(this);
        }
    }

    /**
     * The raw interactor value is mapped to a SessionState through mapRecordState before it
     * reaches the listener.
     */
    @Override
    public void onSessionRecordStateChanged(int state) {
        postServerLog(TAG, "onSessionRecordStateChanged state=" + state);
        if (this.listener != null) {
            this.listener.onSessionStateChanged(this, mapRecordState(state));
        }
    }

    /**
     * Passes only the interactor's lock flag to onConnectionChanged.
     */
    @Override
    public void onSessionInfoChanged() {
        if (this.listener != null) {
            this.listener.onConnectionChanged(this.interactor.isMeetLocked());
        }
    }

    /**
     * Converted from seconds to milliseconds for onMeetWillExpire: 120 becomes 120000.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        postServerLog(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (this.sessionListener != null) {
            this.sessionListener.onMeetWillExpire(this, timeInSeconds * 1000);
        }
    }

    /**
     * Collapses recording states into three: STOPPED to None, STARTED or RESUMED to Started,
     * PAUSED to Paused, and any other state fromValue yields also to None. Example: a raw value
     * that maps to RESUMED is reported as Started.
     */
    private SessionState mapRecordState(int state) {
        if (RecordingState.fromValue(state) == RecordingState.STOPPED) {
            return SessionState.None;
        } else if ((RecordingState.fromValue(state) == RecordingState.RESUMED)
                || (RecordingState.fromValue(state) == RecordingState.STARTED)) {
            return SessionState.Started;
        } else if (RecordingState.fromValue(state) == RecordingState.PAUSED) {
            return SessionState.Paused;
        }
        return SessionState.None;
    }

    /**
     * Delivers onSessionUpToDate only on the first update that finds an expiry listener set; if
     * none is set yet, the flag stays false and a later update can still deliver it.
     */
    @Override
    public void onSessionUpdated() {
        postServerLog(TAG, "onSessionUpdated mIsMeetInfoUpdated=" + this.meetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        if ((this.sessionListener != null) && !this.meetInfoUpdated) {
            this.sessionListener.onSessionUpToDate(this);
            this.meetInfoUpdated = true;
        }
    }

    /**
     * Completes the start or join callback; clearing it afterwards makes later key events no-ops.
     */
    @Override
    public void onSessionKeyReceived(String sessionKey) {
        if (this.sessionKeyCallback != null) {
            this.sessionKeyCallback.onCompleted(sessionKey);
            this.sessionKeyCallback = null;
        }
    }

    /**
     * Besides the role listener, a held file presenting provider is told directly as well.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (this.presenterListener != null) {
            this.presenterListener.onPresenterChanged();
        }

        if (this.filePresentingProvider != null) {
            this.filePresentingProvider.onPresenterChanged();
        }

    }

    /**
     * A cleared presenter reaches the role listener as onHostChanged; the file presenting provider
     * is not told.
     */
    @Override
    public void onPresenterCleared() {
        postServerLog(TAG, "onPresenterChanged ");
        if (this.presenterListener != null) {
            this.presenterListener.onHostChanged();
        }
    }

    @Override
    public void onFeatureStarted(FeatureType componentType) {
        // Notify only for components that this session has not joined itself
        boolean shouldNotify = true;
        // Example: a Video start while this instance holds a video provider comes from its own
        // join and is suppressed; with no video provider the listener hears about it. Types
        // outside the six listed are never forwarded.
        switch (componentType) {
            case Video:
                if (this.videoProvider != null)
                    shouldNotify = false;
                break;
            case Audio:
                if (this.audioProvider != null)
                    shouldNotify = false;
                break;
            case ScreenShare:
                if (this.screenShareProvider != null)
                    shouldNotify = false;
                break;
            case FilePresenting:
                if (this.filePresentingProvider != null)
                    shouldNotify = false;
                break;
            case Chat:
                if (this.chatProvider != null)
                    shouldNotify = false;
                break;
            case CoBrowse:
                if (this.coBrowseProvider != null)
                    shouldNotify = false;
                break;
            default:
                shouldNotify = false;
                break;

        }

        if (this.listener != null && shouldNotify) {
            this.listener.onFeatureStarted(this, componentType);
        }
    }

    /**
     * Co-browse is the only feature whose provider is dropped here; the others clear themselves
     * through their own stop or left listeners. The listener is notified for every type.
     */
    @Override
    public void onFeatureStopped(FeatureType componentType) {
        if (componentType == FeatureType.CoBrowse) {
            resetCoBrowseProvider();
        }
        if (listener != null) {
            listener.onFeatureStopped(this, componentType);
        }
    }

    /**
     * Differs from joinScreenShare only in calling start with obj, which is passed on to the
     * provider untouched; both use the same slot, so one blocks the other with 514.
     */
    public void startScreenShare(Object obj, MeetingPanel.PanelListener listener, final MeetCallback<MeetingPanel> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        MeetSessionFactory.ensureInitialized();
        if ((callback == null) || (listener == null)) {
            throw new Exception("Callback and listen can not be null while start component!");
        }

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }

        if (this.screenShareProvider != null) {
            callback.onFailed(MeetErrors.fromCode(514));
            return;
        }

        postServerLog(TAG, "startScreenShare create Provider");
        this.screenShareProvider = new ScreenShareProvider(this.context, this.sdk, this.interactor);
        providerListeners.add(this.screenShareProvider);
        this.screenShareProvider.setStopListener(new LayoutManager.ScreenShareListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        this.screenShareProvider.init();
        this.screenShareProvider.start(obj, listener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void screenShareProvider) {
                callback.onCompleted(MeetSessionCore.this.screenShareProvider);
                postServerLog(TAG, "Start screen share successfully");
                Log.i(TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError meetError) {
                resetScreenShareProvider();
                callback.onFailed(meetError);
                postServerLog(TAG, "Failed to start screen share and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                Log.e(TAG, "Failed to start screen share and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
            }
        });
    }

    /**
     * Fails with 259 on an invalid session and 514 when co-browse is already held; otherwise a
     * provider is created, registered and started with the given config.
     */
    public void startCoBrowse(MeetingUi.MeetingConfig config, final MeetingUi.UiCallback uiCallback, final MeetCallback<MeetingUi> callback) throws Exception {
        postServerLog(TAG, "startCoBrowse mSessionValid=" + this.sessionValid);

        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.w(TAG, "Start co-browse failed because of invalid session");
            return;
        }

        if (this.coBrowseProvider != null) {
            callback.onFailed(MeetErrors.fromCode(514));
            return;
        }

        postServerLog(TAG, "startCoBrowse create Provider");
        this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdk, this.interactor);
        providerListeners.add(this.coBrowseProvider);
        // Wraps the caller's UI callback so a UI error also clears the provider slot before the
        // caller hears of it.
        final MeetingUi.UiCallback uiCallbackWrapper = new MeetingUi.UiCallback() {
            @Override
            public void onError(MeetError error) {
                resetCoBrowseProvider();
                uiCallback.onError(error);
            }
        };

        this.coBrowseProvider.start(config, uiCallbackWrapper, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(MeetSessionCore.this.coBrowseProvider);
                postServerLog(TAG, "Start co-browse successfully");
                Log.d(TAG, "startCoBrowse successfully");
            }

            @Override
            public void onFailed(MeetError meetError) {
                resetCoBrowseProvider();
                callback.onFailed(meetError);
                String str = "Failed to start co-browse and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage();
                postServerLog(TAG, str);
                Log.e(TAG, str);
            }
        });
    }

    public FilePresentingProvider getFilePresenting() {
        return this.filePresentingProvider;
    }

    public ScreenShareProvider getScreenShareProvider() {
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    /**
     * Null when no screen share provider is held; otherwise whatever bitmap the provider currently
     * reports.
     */
    public Bitmap getScreenShareBitmap() {
        Bitmap bitmap = null;
        if (this.screenShareProvider != null) {
            bitmap = this.screenShareProvider.getBitmap();
        }
        return bitmap;
    }

    /**
     * Pause, resume and stop share the same checks (main thread, valid session) and differ only in
     * the state passed to setRecordingState; none of them reads the current recording state first,
     * unlike startRecording.
     */
    public void pauseRecording(MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if (this.checkMainThread("pauseRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "pauseRecording callback=" + callback);
        this.setRecordingState(RecordingState.PAUSED, callback);
    }

    /**
     * Same path as pauseRecording, sending RESUMED.
     */
    public void resumeRecording(MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if (this.checkMainThread("resumeRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "resumeRecording callback=" + callback);
        this.setRecordingState(RecordingState.RESUMED, callback);
    }

    /**
     * Same path as pauseRecording, sending STOPPED.
     */
    public void stopRecording(MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if (this.checkMainThread("stopRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "stopRecording callback=" + callback);
        this.setRecordingState(RecordingState.STOPPED, callback);
    }

    /**
     * Three stages: checks, then SET_RECORDING_STATE with STARTED, then fetchRecordingUrl, whose
     * url is what the caller receives. Starting is allowed only from STOPPED; any other current
     * state fails with 1793. If the state change succeeds but the url lookup fails, the caller
     * gets 1794 with the lookup's message, and the state change is not reverted.
     */
    public void startRecording(final MeetCallback<String> callback) {
        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        // The thread check is written out here because checkMainThread takes a MeetCallback<Void>
        // and this callback carries a String.
        if (!MeetSessionFactory.isMainThread()) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(5));
            }

            Log.e(TAG, "startRecording failed not in main thread");
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "startRecording callback=" + callback);

        RecordingState state = RecordingState.fromValue(this.interactor.getRecordingStatus());
        if (state != RecordingState.STOPPED) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(1793));
            }
            return;
        }

        this.setRecordingState(RecordingState.STARTED, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "Start recording successfully!");
                interactor.fetchRecordingUrl(new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String url) {
                        Log.i(TAG, "Get recording url successfully and url is " + url);
                        if (callback != null) {
                            callback.onCompleted(url);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Log.e(TAG, "Fail to get the recording url and error code is " + code + ", error message is " + msg);
                        if (callback != null) {
                            callback.onFailed(MeetErrors.fromCodeAndMessage(1794, msg));
                        }
                    }
                });
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "Fail to start recording and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                if (callback != null) {
                    callback.onFailed(meetError);
                }
            }
        });
    }


    /**
     * Checks the thread, then the session, and hands off to endSession, which calls endMeet on the
     * interactor, whereas quitSession calls leaveMeet.
     */
    public void forceEndSession(MeetCallback<Void> callback) {
        if (this.checkMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }

        postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }

        Log.i(TAG, "forceEndSession start");
        this.endSession(callback);
    }

    /**
     * Leaves the meet: providers are released first, then endingRequested and ending are set and
     * the save-files listener removed before leaveMeet. On success completeEnd runs. On failure
     * the caller's callback still completes with null, and the end callback gets onEndFailed with
     * a GhostSession (flag false, current time, meet key) only for code 3000 while the interactor
     * exists, onEnded for any other code.
     */
    public void quitSession(final MeetCallback<Void> callback) {
        if (this.checkMainThread("quitSession failed because of not in main thread", callback)) {
            return;
        }
        postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }

        Log.w(TAG, "quitSession callback=" + callback);
        // Providers are released before leaving, so none is still held when the end callback
        // fires.
        releaseComponents();
        if (interactor != null) {
            postServerLog(TAG, "quitSession callback=" + callback);
            // Set before the request so an onSessionEnded arriving during leaveMeet is not
            // reported to the listener a second time.
            endingRequested = true;
            ending = true;
            Log.i(TAG, "quitSession: remove OnSaveMeetFilesListener");
            interactor.setSaveFilesListener(null);
            Log.i(TAG, "quitSession: mIsEnding={}", ending);
            interactor.leaveMeet(new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aVoid) {
                    Log.i(TAG, "leaveMeet: completed");
                    ending = false;
                    completeEnd(callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    ending = false;
                    if (endCallback != null) {
                        if((interactor != null)&&(errorCode == 3000))
                        {
                            GhostSession session = new GhostSession(false,System.currentTimeMillis(), interactor.getMeetKey());
                            endCallback.onEndFailed(session, errorCode, message);
                        }
                        else
                            endCallback.onEnded();
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            // Without an interactor there is nothing to leave, so the end is reported at once.
            completeEnd(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * Final teardown: unhooks the tracer before the interactor goes, releases every provider,
     * empties the broadcast list and drops the main listener, end callback and client. The expiry
     * and role listeners are left as they are. Afterwards sessionValid is false, so gated calls
     * fail with 259.
     */
    public void cleanupSession() {
        // Logged first, while the interactor can still carry the line to the server log.
        logWithLevel(500, "cleanup");
        this.ending = false;
        this.sessionValid = false;
        MXTracer.setServerLogListener(null);
        if (this.interactor != null) {
            this.interactor.cleanup();
            this.interactor = null;
        }
        clearComponents();
        this.providerListeners.clear();
        this.listener = null;
        this.endCallback = null;
        this.sdk = null;

    }

    /**
     * Returns the interactor's page list as it is, or null without an interactor.
     */
    public List<EntityBase> getAttendees() {
        if (interactor != null) {
            return interactor.getPages();
        }
        return null;
    }

    /**
     * Off the main thread this returns null, with an invalid session an empty list, and without an
     * interactor null again, so callers must handle both null and empty.
     */
    public List<MeetingParticipant> getParticipants2() {
        if (this.checkMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        }


        if (!this.sessionValid) {

            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }

        if (interactor != null)
            return interactor.getParticipants();
        return null;
    }

    /**
     * Delegates unchanged to getParticipants2.
     */
    public List<MeetingParticipant> getParticipants() {
        return getParticipants2();
    }

    /**
     * Sends the invitation lists, messages and file name through inviteToMeet2 and maps its result
     * onto the caller's callback; with no interactor the call is dropped and the callback is never
     * invoked.
     */
    public void updateMeetSettings2(List<String> groupIds, List<String> emails, List<String> phones, List<String> accepters, List<String> rejecters, Map<String, List<String>> message, final String filename, final MeetCallback<Void> callback) {
        if (interactor != null) {
            interactor.inviteToMeet2(groupIds, emails, phones, accepters, rejecters, message, filename, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null)
                        callback.onFailed(MeetErrors.fromCodeAndMessage(i, s));
                }
            });
        }
    }

    /**
     * Delegates unchanged to updateMeetSettings2.
     */
    public void updateMeetSettings(List<String> groupIds, List<String> emails, List<String> phones,
            List<String> accepters, List<String> rejecters, Map<String, List<String>> message, final String filename,
            final MeetCallback<Void> callback) {
        updateMeetSettings2(groupIds, emails, phones, accepters, rejecters, message, filename, callback);
    }

    /**
     * Routes by audio state: with a VoIP provider the mute goes through it; otherwise a
     * MUTE_ALL_V2 request with the binder id and a fresh UUID request id is sent through the
     * client. A response that is neither success nor error produces no callback.
     */
    public void muteAll(final MeetCallback<Void> callback) {
        if (this.checkMainThread("mute all peers failed because of not in main thread", callback)) {
            return;
        }

        Log.i(TAG, "muteOthers()");
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Mute all failed because of invalid session");
        } else if (this.audioProvider != null) {
            postServerLog(TAG, "muteAllPeers going through Audio Server ");
            this.audioProvider.muteAll(new MeetCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean success) {
                    Log.i(TAG, "muteAllPeers successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + meetError);
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            });
        } else {
            postServerLog(TAG, "muteAllPeers going through BIZ Server ");
            Request request = new Request("MUTE_ALL_V2");
            request.setBinderId(interactor.getBinderId());
            request.setRequestId(UUID.randomUUID().toString());
            this.sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String info) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "muteAllPeers successfully");
                        }
                        postServerLog(TAG, "muteAllPeers successfully going through BIZ Server ");
                    } else if (response.isError()) {
                        Log.e(TAG, "onResponse, fail to muteAllPeers...");
                        postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                        if (callback != null) {
                            callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
                        } else {
                            Log.e(TAG, "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                        }
                    }

                }
            });
        }

    }

    /**
     * A null or empty list fails with code 2. With VoIP, one mutePeer call is issued per
     * participant id, and the caller's onCompleted runs right after they are issued, without
     * waiting for their results; a per-participant failure calls onFailed with null. Without VoIP,
     * a single MUTE_V2 request carries every roster id under roster_ids.
     */
    public void mutePeers(List<MeetingParticipant> participants, final MeetCallback<Void> callback) {
        if (this.checkMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "Mute peers failed because of invalid session");
        } else {

            if ((participants == null) || (participants.size() == 0)) {
                Log.e(TAG, "Mute peers failed because of participant list is empty");
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(2));
                }
            } else {

                if (this.audioProvider != null) {
                    Log.d(TAG, "mutePeers going through Audio Server");
                    Iterator i = participants.iterator();
                    while (i.hasNext()) {
                        MeetingParticipant p = (MeetingParticipant) i.next();
                        postServerLog(TAG, "mutePeers going through Audio Server p=" + p);
                        this.audioProvider.mutePeer(p.getParticipantId(), new MeetCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean success) {
                            }

                            @Override
                            public void onFailed(MeetError meetError) {
                                if (callback != null) {
                                    callback.onFailed(null);
                                }

                            }
                        });
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    Log.i(TAG, "mutePeers: send mute request to biz.");
                    Request request = new Request("MUTE_V2");
                    request.setBinderId(interactor.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    List<String> ids = new ArrayList<>();
                    for (MeetingParticipant par : participants) {
                        // The cast requires every entry to be a RosterParticipant; getId supplies
                        // the roster id, rather than getParticipantId used on the VoIP path.
                        ids.add(((RosterParticipant) par).getId());
                    }
                    request.putParam("roster_ids", ids);
                    this.sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(Response response, String info) {
                            if (response.isSuccess()) {
                                if (callback != null) {
                                    callback.onCompleted(null);
                                } else {
                                    Log.i(TAG, "Mute peers successfully");
                                }
                            } else if (response.isError()) {
                                if (callback != null) {
                                    callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
                                } else {
                                    Log.e(TAG, "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                                }
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Mirror of mutePeers using unmutePeer and UNMUTE_V2; the list check comes after the session
     * check and fails with the same code 2.
     */
    public void unmutePeers(List<MeetingParticipant> participants, final MeetCallback<Void> callback) {
        if (this.checkMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e(TAG, "unmute peers failed because of invalid session");
        } else if ((participants != null) && (participants.size() != 0)) {

            if (this.audioProvider != null) {
                Log.i(TAG, "unmutePeers: send unmute request to mms.");
                Iterator iterator = participants.iterator();

                while (iterator.hasNext()) {
                    MeetingParticipant p = (MeetingParticipant) iterator.next();
                    postServerLog(TAG, "unmutePeer going through Audio Server p=" + p);
                    this.audioProvider.unmutePeer(p.getParticipantId(), new MeetCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean success) {
                            Log.i(TAG, "unmutePeers onCompleted");
                        }

                        @Override
                        public void onFailed(MeetError meetError) {
                            if (callback != null) {
                                callback.onFailed(null);
                            }
                        }
                    });
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                Log.i(TAG, "unmutePeers: send unmute request to biz.");
                Request request = new Request("UNMUTE_V2");
                request.setBinderId(interactor.getBinderId());
                request.setRequestId(UUID.randomUUID().toString());
                List<String> ids = new ArrayList<>();
                for (MeetingParticipant par : participants) {
                    ids.add(((RosterParticipant) par).getId());
                }
                request.putParam("roster_ids", ids);
                this.sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response, String info) {
                        if (response.isSuccess()) {
                            if (callback != null) {
                                callback.onCompleted(null);
                            } else {
                                Log.i(TAG, "unmutePeers successfully");
                            }
                        } else if (response.isError()) {
                            if (callback != null) {
                                callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
                            } else {
                                Log.e(TAG, "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                            }
                        }

                    }
                });
            }
        } else {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(2));
            }
        }
    }

    /**
     * The interactor's result is ignored in both branches, so the caller gets no outcome for the
     * host change.
     */
    public void setHostTo(MeetingParticipant participant) {
        postServerLog(TAG, "setHostTo participant=" + participant);
        this.interactor.setHostTo(participant, new ResultCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    /**
     * Same pattern as setHostTo: the presenter change is sent and its result ignored.
     */
    public void setPresenterTo(MeetingParticipant participant) {
        postServerLog(TAG, "setPresenterTo participant=" + participant);
        this.interactor.setPresenterTo(participant, new ResultCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    /**
     * Forwards to the interactor's reclaimHost; when it completes, the optional callback completes
     * with null.
     */
    public void reclaimHost(final MeetCallback<Void> callback) {
        postServerLog(TAG, "reclaimHost ");
        this.interactor.reclaimHost(new ResultCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + i + " message=" + s);
                }
            }
        });
    }

    /**
     * The only place sessionValid becomes true; every gated operation fails with 259 until some
     * outside caller sets it.
     */
    public void setSessionValid(boolean valid) {
        this.sessionValid = valid;
    }

    public void setEndCallback(EndCallback callback) {
        this.endCallback = callback;
    }

    public void setPresenterListener(RoleListener listener) {
        this.presenterListener = listener;
    }

    public void setSessionListener(MeetExpiryListener listener) {
        this.sessionListener = listener;
    }

    /**
     * Returns the interactor's topic, or an empty string once the interactor is gone.
     */
    public String getMeetId() {
        if (this.interactor != null) {
            return this.interactor.getTopic();
        }
        return "";

    }

    /**
     * Empty string for an invalid session, null when the session is valid but the interactor is
     * gone, otherwise the interactor's meet key.
     */
    public String getSessionId() {
        if (!sessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }
        if (this.interactor != null) {
            return this.interactor.getMeetKey();
        }
        return null;

    }

    /**
     * Reads the telephone_conf binder value as JSON of the form
     * {"numbers":[{"is_default":..,"location":..,"number":..}]} and turns each array element into
     * a MeetFile. is_default and location are optional, number is required: getString throws when
     * it is missing, the exception is caught, and entries parsed before it stay in the result.
     * Example: three entries where the second lacks number yield a list of one.
     */
    public List<MeetFile> getTelephonyCallinNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }
        ArrayList<MeetFile> numbers = new ArrayList<>();
        if (this.interactor == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return numbers;
        }

        String jsonStringPhoneNumbers = sdk.getStringValue(interactor.getBinderId(), "", "telephone_conf");
        Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        if (jsonStringPhoneNumbers.length() > 0) {
            try {
                JSONObject jsonObjectNumbers = new JSONObject(jsonStringPhoneNumbers);

                JSONArray listPhoneNumbers = (JSONArray) jsonObjectNumbers.opt("numbers");
                for (int i = 0; i < listPhoneNumbers.length(); i++) {
                    MeetFile meetFile = new MeetFile();
                    JSONObject dial = listPhoneNumbers.optJSONObject(i);
                    meetFile.setDefault(dial.optBoolean("is_default"));
                    meetFile.setLocation(dial.optString("location"));
                    meetFile.setNumber(dial.getString("number"));
                    numbers.add(meetFile);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }
        return numbers;

    }

    /**
     * Null for an invalid session or without an interactor; the VoIP left listener passes this
     * straight to onRosterUpdate, which skips the status refresh for null.
     */
    public MeetingParticipant getMyself() {
        if (!sessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (this.interactor == null)
            return null;

        return this.interactor.getMyRoster();
    }

    /**
     * Null for an invalid session or without an interactor; otherwise the interactor's host
     * roster.
     */
    public MeetingParticipant getHostRoster() {
        if (!sessionValid) {
            Log.e(TAG, "Get host roster failed because of invalid session");
            return null;
        }
        if (this.interactor == null)
            return null;
        return this.interactor.getHostRoster();
    }

    /**
     * Returns the interactor's presenter roster cast to RosterParticipant; unlike getHostRoster it
     * does not consult sessionValid.
     */
    public RosterParticipant getHostUser() {
        if (this.interactor == null) {
            return null;
        }
        return (RosterParticipant) this.interactor.getPresenterRoster();
    }

    /**
     * Counts the interactor's pages: none gives false, more than one gives true, and exactly one
     * gives true only if that page is not special. Example: a meet whose only page is special
     * reports false.
     */
    public boolean hasAttendees() {
        if (interactor == null) {
            return false;
        }
        int size = interactor.getPages().size();
        boolean ret = false;

        if (size == 1) {
            EntityBase entity = interactor.getPages().get(0);
            return !((Page) entity).isSpecialPage();
        } else if (interactor.getPages().size() > 0) {
            ret = true;
        }
        return ret;
    }

    public UserBinder getMeetSettings() {
        if (interactor != null)
            return interactor.getUserBoard();
        return null;
    }

    /**
     * Answers from the interactor's own flags, not from whether this instance holds a provider, so
     * a feature started by another participant counts too. Audio maps to hasActiveMedia and Video
     * to isOtherVideoStarted; other types return false.
     */
    public boolean isComponentStarted(FeatureType componentType) {
        if (!sessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }
        if (interactor == null)
            return false;
        boolean isStarted = false;
        switch (componentType) {
            case Video:
                isStarted = interactor.isOtherVideoStarted();
                break;
            case Audio:
                isStarted = interactor.hasActiveMedia();
                break;
            case ScreenShare:
                isStarted = interactor.isScreenSharing();
                break;
            case FilePresenting:
                isStarted = interactor.isFilePresenting();
                break;
            case Chat:
                isStarted = interactor.isChatStarted();
                break;
            case CoBrowse:
                isStarted = interactor.isCoBrowsing();
                break;
            default:
                break;
        }

        postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + componentType + "\uff0c isStarted=" + isStarted);
        return isStarted;
    }

    /**
     * Decided by the interactor's isPresenter2 flag; setRecordingState consults it before pausing
     * or resuming co-browse.
     */
    public boolean isRecordingEnabled() {
        if (this.interactor == null)
            return false;
        else
            return this.interactor.isPresenter2();
    }

    /**
     * Maps the same raw status as getRecordingStatus, but to SessionState; without a valid session
     * or interactor it reports None.
     */
    public SessionState getRecordingState() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return SessionState.None;
        }

        if (this.interactor == null)
            return SessionState.None;
        return mapRecordState(this.interactor.getRecordingStatus());
    }

    /**
     * Raw status as a RecordingState; without a valid session or interactor it reports STOPPED,
     * which also lets startRecording's check pass only for a live session.
     */
    public RecordingState getRecordingStatus() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return RecordingState.STOPPED;
        }

        if (this.interactor == null)
            return RecordingState.STOPPED;
        return RecordingState.fromValue(this.interactor.getRecordingStatus());
    }


    /**
     * Sends one DTMF character through the VoIP provider and only logs the outcome; without VoIP
     * the character is dropped with a warning.
     */
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        if(audioProvider != null) {
            audioProvider.sendDtmf(code, new MeetCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "sendDTMF: error={}", meetError);
                }
            });
        }else{
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    /**
     * Returns the interactor's binder, or null without an interactor.
     */
    public Board getBinderInfo() {
        if (interactor != null) {
            return interactor.getBinder();
        }
        return null;

    }

    /**
     * Returns the interactor's file list, or null without an interactor.
     */
    public List<BinderFile> getMeetFiles() {
        if (interactor != null) {
            return interactor.getFiles();
        }
        return null;

    }

    /**
     * Reads the desktop_share__is_cobrowsing binder flag through the client instead of asking the
     * provider, so it reflects the binder value even when this instance holds no co-browse
     * provider.
     */
    public boolean isCoBrowsing() {
        if ((this.sdk != null) && (this.interactor != null)) {
            return this.sdk.getBooleanValue(this.interactor.getBinderId(), "", "desktop_share__is_cobrowsing");
        }

        return false;
    }

    /**
     * Returns the interactor's isMeetLocked flag, or false once the interactor is gone.
     */
    public boolean isPresenting() {
        if (interactor != null) {
            return interactor.isMeetLocked();
        }
        return false;

    }

    /**
     * True only between sending a leave or end request and its completion or failure.
     */
    public boolean isEnding() {
        Log.i(TAG, "isEnding: {}", ending);
        return ending;
    }

    public boolean isFlexible() {
        if (interactor == null) {
            return false;
        }
        return interactor.isFlexible();
    }

    public boolean isScreenSharing() {
        if (interactor == null) {
            return false;
        }
        return interactor.isScreenSharing();
    }

    /**
     * Simple negation of isScreenSharing, so it is also true once the interactor is gone.
     */
    public boolean isScreenShareIdle() {
        return !this.isScreenSharing();
    }


    /**
     * Returns the interactor's hasOtherPresenter flag, or false once the interactor is gone.
     */
    public boolean isMeetHost() {
        if (interactor == null)
            return false;
        return interactor.hasOtherPresenter();

    }


    /**
     * Server logging depends on the interactor; after cleanupSession messages only reach the local
     * error log.
     */
    public void postServerLog(String tag, String message) {
        if (this.interactor != null) {
            this.interactor.logServerEvent(tag, message);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    /**
     * Like quitSession's leave path but with endMeet and without releasing providers first. On
     * failure the end callback always gets onEndFailed with a GhostSession whose flag is true, and
     * the caller's callback fails with the interactor's code and message rather than completing.
     */
    private void endSession(final MeetCallback<Void> callback) {
        if (interactor != null) {
            postServerLog(TAG, "endSession callback=" + callback);
            endingRequested = true;
            ending = true;
            Log.i(TAG, "endSession: remove OnSaveMeetFilesListener");
            interactor.setSaveFilesListener(null);
            Log.i(TAG, "endSession: mIsEnding={}", ending);
            interactor.endMeet(new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aVoid) {
                    Log.i(TAG, "endMeet: completed");
                    ending = false;
                    completeEnd(callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    ending = false;
                    if (endCallback != null) {
                        GhostSession session = new GhostSession(true,System.currentTimeMillis(), interactor.getMeetKey());
                        endCallback.onEndFailed(session,errorCode,message);
                    }
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, message));
                    }
                }
            });
        } else {
            completeEnd(callback);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    /**
     * Counterpart of clearComponents used by quitSession: chat is quit and the other providers
     * leave, each with a null callback, and only co-browse goes through its reset. The broadcast
     * list is then emptied in one step rather than provider by provider.
     */
    private void releaseComponents() {
        postServerLog(TAG, "quitComponents");
        if (chatProvider != null) {
            chatProvider.quitChat(null);
            chatProvider = null;
        }

        if (audioProvider != null) {
            audioProvider.leave(null);
            audioProvider = null;
        }

        if (videoProvider != null) {
            videoProvider.leave(null);
            videoProvider = null;
        }

        if (screenShareProvider != null) {
            screenShareProvider.leave(null);
            screenShareProvider = null;
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.leave(null);
            filePresentingProvider = null;
        }
        resetCoBrowseProvider();
        providerListeners.clear();
        chatProvider = null;
        audioProvider = null;
        videoProvider = null;
        filePresentingProvider = null;
    }

    /**
     * Exposes the interactor; null after cleanupSession.
     */
    @Override
    public LiveSessionInteractor getLiveSession() {
        return interactor;
    }

    /**
     * Sends SET_RECORDING_STATE with the state's value for the current binder. On success the
     * caller is completed first, then a held co-browse provider is resumed for STARTED or RESUMED
     * and paused for PAUSED or STOPPED, but only when isRecordingEnabled is true. On an error
     * response the caller gets code 1795 with the server's message, not the server's code.
     */
    private void setRecordingState(final RecordingState state, final MeetCallback<Void> callback) {
        Request request = new Request("SET_RECORDING_STATE");
        // Requires a live interactor and client; every caller reaches this only past its
        // sessionValid check.
        request.setBinderId(interactor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("state", state.getValue());
        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String info) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    if (coBrowseProvider != null && isRecordingEnabled()) {
                        switch (state) {
                            case STARTED:
                            case RESUMED:
                                coBrowseProvider.resume(null);
                                break;
                            case PAUSED:
                            case STOPPED:
                                coBrowseProvider.pause(null);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (response.isError()) {
                    postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e(TAG, "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(1795, response.getErrorMessage()));
                    } else {
                        Log.e(TAG, "setRecordingState failed. response=" + response);
                    }
                }

            }
        });
    }

}
