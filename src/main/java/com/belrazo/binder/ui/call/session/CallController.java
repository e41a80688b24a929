/*
 * Starts outgoing calls and joins incoming ones on top of LiveMeetManager, and hands the caller an
 * AudioCallSessionImpl through its ApiCallback once audio has joined. An outgoing call may first
 * look up an existing one-on-one binder, then starts or prepares a meet, waits for the audio join,
 * and queries the meet's binder to build the session. Joining an existing call skips the query and
 * builds the session from the given Meet. At each async step the shared canceledCallbacks map is
 * checked by the callback's hash code; a canceled call leaves the meet and its entry is dropped.
 */
package com.belrazo.binder.ui.call.session;

import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.util.Log;

public class CallController implements AudioCallController {
    private final static String TAG = "CallController";

    /**
     * Keyed by ApiCallback.hashCode(), a true value marks that callback's call as canceled;
     * entries are deleted once a step acts on them.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    @Override
    public void startCall(UserBinder userBinder,
                          User user, String topic,
                          CallOptions options,
                          ApiCallback<CallSession> apiCallback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", user, apiCallback);
        MeetSessionModel.JoinOptions joinOptions = new MeetSessionModel.JoinOptions();
        // An empty topic falls back to the localized _Meet string filled with the current user's
        // first name (or name), so a call always carries a topic.
        joinOptions.topic = IdUtils.isEmpty(topic) ? BinderAppManager.getFormattedString(R.string._Meet, ContactNameUtils.getFirstNameOrName(SessionManager.getInstance().getCurrentUser())) : topic;
        joinOptions.isCall = true;

        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", user);
        // A binder supplied in the options wins: its board id becomes the original binder and the
        // private-chat lookup below is skipped.
        if (options != null) {
            UserBinder binder = options.binder;
            if (binder != null) {
                joinOptions.originalBinderId = binder.getBoardId();
                startMeetForCall(options, joinOptions, user, userBinder, apiCallback);
                return;
            }
        }
        ResultCallback<UserBinder> callback = new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.d(TAG, "checkPrivateChatExisting: completed");
                // The lookup is asynchronous, so the call may have been canceled meanwhile; no
                // meet has been started yet, so only the map entry is removed.
                if (isCanceled(apiCallback)) {
                    Log.w(TAG, "checkPrivateChatExisting: canceled");
                    removeCanceledCallback(apiCallback);
                    return;
                }
                // A null binder (no existing chat found) still starts the meet, just without an
                // original binder id.
                if (binder != null) {
                    joinOptions.originalBinderId = binder.getBoardId();
                }

                startMeetForCall(options, joinOptions, user, userBinder, apiCallback);
            }

            @Override
            public void onError(int i, String s) {
                Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", i, s);
                if (apiCallback != null) {
                    apiCallback.onError(i, s);
                }
            }
        };
        // With no options, reusing an existing private chat is the default.
        boolean reuseExisting = options != null ? options.reuseExisting : true;
        CallSessionImpl.checkPrivateChatExisting(user, reuseExisting, callback);
    }

    private void startMeetForCall(CallOptions options, MeetSessionModel.JoinOptions joinOptions, final User user, UserBinder userBinder, ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.JoinResultCallback completion = new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String meetId) {
                Log.d(TAG, "onMeetStarted: completed");
                // Leaves the meet if the call was canceled; the audio and video flags below are
                // then still applied.
                tryCancelCall(apiCallback);
                // modify the audio/video enabled flag
                if (options != null) {
                    LiveMeetManager.getInstance().updateVideoConfig(options.audioEnabled, options.videoEnabled);
                }
            }

            @Override
            public void onError3(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };
        // Success here is the only path that goes on to build a session: it reads the current meet
        // id from LiveMeetManager and queries that meet.
        LiveMeetManager.AudioJoinCallback audioCallback = new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onAudioAutoJoined: completed");
                if (tryCancelCall(apiCallback)) {
                    return;
                }
                queryMeet(user, LiveMeetManager.getInstance().getMeetId(), apiCallback);
            }

            @Override
            public void onError4(MeetError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err=", err);
                if (apiCallback != null) {
                    apiCallback.onError(err.getCode(), err.getMessage());
                }
                // Reports the audio failure and then leaves the meet, so a failed audio join does
                // not leave a meet running without audio.
                LiveMeetManager.getInstance().leaveMeet2(null);
            }
        };

        // audioOnly is copied only when both objects exist; otherwise joinOptions keeps its own
        // default.
        if (joinOptions != null && options != null) {
            joinOptions.audioOnly = options.audioOnly;
        }

        // Without a UserBinder a new meet is prepared and joined; with one, the scheduled meet for
        // that binder is started instead.
        if (userBinder == null) {
            LiveMeetManager.getInstance().prepareAndJoinMeet(joinOptions, null, true, completion, audioCallback);
        } else {
            LiveMeetManager.getInstance().startScheduledMeet2(userBinder, joinOptions, completion, audioCallback);
        }
    }

    @Override
    public void joinCall(final Meet meet, ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.JoinListener joinListener = new LiveMeetManager.JoinListener() {
            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus joinStatus) {
            }

            @Override
            public void onJoinCompleted(String meetId) {
                Log.d(TAG, "joinCall() success.");
                // The result of the cancel check is ignored here; success is reported later by the
                // audio callback.
                tryCancelCall(apiCallback);
            }

            @Override
            public void onError5(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };
        LiveMeetManager.AudioJoinCallback audioJoinCallback = new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onAudioAutoJoined");
                if (tryCancelCall(apiCallback)) {
                    return;
                }
                // The meet must be a MeetImpl, or this cast throws; the session has no peer user
                // because joining does not know one.
                MeetSessionImpl meetSession = new MeetSessionImpl(((MeetImpl) meet).getUserBinder());
                AudioCallSessionImpl session = new AudioCallSessionImpl(null, meet, meetSession);
                if (apiCallback != null) {
                    apiCallback.onCompleted(session);
                }
            }

            @Override
            public void onError4(MeetError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err", err);
                if (apiCallback != null) {
                    apiCallback.onError(err.getCode(), err.getMessage());
                }
                LiveMeetManager.getInstance().leaveMeet2(null);
            }
        };
        // Joins by the meet's id; the second argument is passed as true, as the start paths in
        // this class do for their own flag.
        LiveMeetManager.getInstance().joinMeetWithAudio(meet.getId(), true, joinListener, audioJoinCallback);
    }

    /**
     * Resolves the meet id to its UserBinder and builds the Meet, the MeetSessionImpl and the
     * AudioCallSessionImpl from that same binder, with the given peer user.
     */
    private void queryMeet(final User user, String meetId, final ApiCallback<CallSession> apiCallback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new ResultCallback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder item) {
                Log.d(TAG, "queryMeet: success.");
                if (tryCancelCall(apiCallback)) {
                    return;
                }

                Meet meet = new MeetImpl(item);
                MeetSessionImpl meetSession = new MeetSessionImpl(item);
                AudioCallSessionImpl session = new AudioCallSessionImpl(user, meet, meetSession);
                if (apiCallback != null) {
                    apiCallback.onCompleted(session);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
                // After a failed query the meet is left, since no session can be handed out for
                // it.
                LiveMeetManager.getInstance().leaveMeet2(null);
            }
        });
    }

    /**
     * Returns true when the call was canceled, after leaving the meet and forgetting the callback,
     * so callers stop at that step; returns false otherwise.
     */
    private boolean tryCancelCall(ApiCallback<CallSession> apiCallback) {
        if (isCanceled(apiCallback)) {
            LiveMeetManager.getInstance().leaveMeet2(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    private boolean isCanceled(ApiCallback<CallSession> callback) {
        // A null callback is never canceled; SparseBooleanArray.get returns false for a key it
        // does not hold.
        return callback != null && canceledCallbacks.get(callback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

}
