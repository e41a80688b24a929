package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import com.belrazo.binder.core.media.MediaPicker;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.core.bluetooth.CoreSession;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.VideoController;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.video.VideoManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Central holder of the live meet's sessions (meet, chat, file share, video, audio, co-browse) and
 * the shared-state helpers around them. Most accessors read the session through getMeetSession()
 * and fall back to an empty or false result when no meet is joined.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {
    private static final String TAG = "LiveMeetManager";

    public static final String KEY_MEET_SAVED_MUTE_STATUS = "KEY_MEET_SAVED_MUTE_STATUS";
    public static final String KEY_MEET_SAVED_SESSION_ID = "KEY_MEET_SAVED_SESSION_ID";

    private PowerManager.WakeLock wakeLock;
    private boolean connected;
    private boolean audioEnabled;
    private boolean sensorRegistered;
    private MeetSessionCore meetSession;
    private ChatSession chatSession;
    private MeetContentController filePresenter;
    private VideoManager videoProvider;
    private DeviceManager audioProvider;
    private CoreSession audioRouter;
    private MeetingUi coBrowse;
    private boolean ignoreEvents;
    private boolean callEventsEnabled;
    private CameraManager.CameraType cameraType;
    private VideoView videoView;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    private AudioManager audioManager = (AudioManager) BinderAppManager.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    private Object lock = new Object();
    private AtomicInteger requestCounter = new AtomicInteger(0);
    private boolean isReconnectingFlag = false;
    private boolean autoRejoinDisabled = false;
    private Application application;
    private ForegroundTracker foregroundTracker;

    public enum JoinStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    /**
     * Every startShare* method follows one order: fail with the session error when no meet is
     * joined, join the file share when no presenter exists yet, then run the matching
     * doStartShare* step. A failed join is passed to the callback and the share is not attempted.
     */
    public void startShareExistedFiles(MeetCallback<Void> callback) {
        Log.d(TAG, "startShareExistedFiles");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFilePresenter() == null) {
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

    /**
     * Never returns null: a new empty list is returned when no meet is joined.
     */
    public List<MeetingParticipant> getParticipants() {
        if (getMeetSession() == null) {
            return new ArrayList<>();
        }
        return getMeetSession().getParticipants();
    }

    public boolean isSessionReady() {
        if (getMeetSession() != null) {
            return getMeetSession().isReady();
        }
        return false;
    }

    /**
     * Resets the shared counter to 0; AtomicInteger keeps this visible across threads without the
     * lock.
     */
    public void resetRequestCounter() {
        requestCounter.set(0);
    }

    public void startShareGeoLocation(String title, String address, long latitude, long longitude, String description,
                                      Map<String, String> extras, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareGeoLocation");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFilePresenter() == null) {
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

    /**
     * Returns null, with a warning, when no meet is joined.
     */
    public MeetBinderObject getBinderObject() {
        if (getMeetSession() == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null!");
            return null;
        }
        return getMeetSession().getBinderObject();
    }

    public void startShareUrlFile(String url, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareUrlFile");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFilePresenter() == null) {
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

    /**
     * Null when no video provider exists, so callers must handle a missing camera type.
     */
    public CameraManager.CameraType getCurrentCamera() {
        VideoController controller = getVideoProvider();
        if (controller == null) {
            return null;
        }
        return controller.getCamera().getCameraType();
    }

    public boolean isCallEventsEnabled() {
        return callEventsEnabled;
    }

    /**
     * Rejoins VoIP with the mute status saved by {@link #saveAndLeaveVoip()} if it belongs to the current session.
     */
    public void restoreVoip() {
        // Both saved values are read and then removed before any check, so a saved state is used
        // at most once, even if no session exists now or the ids differ.
        boolean isMuted = PrefsHelper.getBoolean(KEY_MEET_SAVED_MUTE_STATUS, false);
        String sessionId = PrefsHelper.getString(KEY_MEET_SAVED_SESSION_ID, "");
        PrefsHelper.remove(KEY_MEET_SAVED_MUTE_STATUS);
        PrefsHelper.remove(KEY_MEET_SAVED_SESSION_ID);
        if (getMeetSession() != null) {
            Log.i(TAG, "restoreVoip: sessionId={}", sessionId);
            // Only a non-empty saved id that matches the current session is honoured, so a mute
            // state saved in an earlier meet is never applied to a different one.
            if (sessionId != null && !TextUtils.isEmpty(sessionId) && sessionId.equals(getMeetSession().getSessionId())) {
                MeetingParticipant myself = getMeetSession().getMyself();
                if (myself != null) {
                    Log.i(TAG, "restoreVoip: myself={}", myself);
                    if (myself.getAudioStatus() == MeetingParticipant.AudioStatus.None) {
                        // Mode 0 is AudioManager.MODE_NORMAL, set before joining VoIP with the
                        // saved mute flag.
                        audioManager.setMode(0);
                        joinAudioWithVoip(isMuted, true, null);
                    }
                }
            }
        }
    }

    public void startShareMediaFile(MediaPicker.PickResult pickResult, MeetCallback<Void> callback) {
        // The size limit is checked before the session, so an over-limit file fails with the limit
        // error even when no meet is joined.
        if (UsageLimitUtils.exceedsLimit(pickResult.getPath())) {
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
        if (getFilePresenter() == null) {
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

    public ChatSession getChatSession() {
        return chatSession;
    }

    public boolean isIgnoringEvents() {
        return ignoreEvents;
    }

    public void retrieveMeetBinder(String accountKey, String meetKey, ResultCallback<Board> callback) {
        Iterator<AccountEntity> iterator = new AccountInteractorImpl().getAccounts()
                .iterator();
        AccountEntity account;
        // Linear search for the account whose identifier equals accountKey. TextUtils.equals
        // treats two nulls as equal, and the loop ends with account == null when the list is empty
        // or nothing matches.
        do {
            if (!iterator.hasNext()) {
                account = null;
                break;
            }
            account = iterator.next();
        } while (!TextUtils.equals(accountKey, account.getIdentifier()));
        if (account == null) {
            Log.w(TAG, "retrieveMeetBinder: invalid account!");
            if (callback != null) {
                callback.onError(404, "account not found");
            }
            return;
        }
        Request request = new Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        // A fresh random id is given to each request.
        request.setRequestId(UUID.randomUUID().toString());
        // Each key is sent only when non-empty, so a missing account id or meet key is left out of
        // the request rather than sent blank.
        if (!TextUtils.isEmpty(account.getId())) {
            request.addDataItem("account_id", account.getId());
        }
        if (!TextUtils.isEmpty(meetKey)) {
            request.addDataItem("meet_key", meetKey);
        }
        ApiClient apiClient = SessionManager.getApiClient();
        if (apiClient != null) {
            apiClient.sendRequest(request, new ApiClient.ResponseHandler() {
                @Override
                public void onResponse(Response response, String requestId) {
                    // A successful response with no data completes with a null board, so callers
                    // must accept null.
                    if (response.isSuccess()) {
                        Board board = null;
                        if (response.getData() != null) {
                            board = new Board(response.getData().getString("board_id"));
                            String status = response.getData().getString("meet_status");
                            Log.d(TAG, "retrieveMeetBinder: status={}", status);
                            // Only the exact status "MEET_ENDED" marks the board as ended; any
                            // other or missing status leaves it unmarked.
                            if ("MEET_ENDED".equals(status)) {
                                board.setMeetEnded(true);
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(board);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "retrieveMeetBinder: invalid sdk");
        }
    }

    public void startShareVideoFile(String path, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareVideoFile");
        // The file limit is checked first, before the session check, as in the other file-based
        // shares.
        if (UsageLimitUtils.exceedsFileLimit(path)) {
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
        if (getFilePresenter() == null) {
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

    public boolean isVideoEnabled() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isVideoEnabled();
    }

    public void joinMeet(String meetId, boolean isAudio, ResultCallback<UserBinder> resultCallback) {
        // Same as the four-argument form with the third flag false.
        joinMeet(meetId, isAudio, false, resultCallback);
    }

    public void startShareWebNote(String path, String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWebNote");
        if (UsageLimitUtils.exceedsFileLimit(path)) {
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
        if (getFilePresenter() == null) {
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

    public MeetContentController getFilePresenter() {
        return filePresenter;
    }

    public boolean isScreenSharing() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isScreenSharing();
    }

    public void startShareWhiteBoard(String name, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWhiteBoard");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrors.create(274));
            }
            return;
        }
        if (getFilePresenter() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share WhiteBoard, join file share successfully!");
                    // The screen size is read inside the callback, after the file share join
                    // completes, and its first two entries are passed on.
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
            // Same size lookup as the join path, done at once because the presenter already
            // exists.
            int[] size = AppUtils.getScreenSize(application);
            doStartShareWhiteBoard(size[0], size[1], name, callback);
        }
    }

    public RosterParticipant getHostRoster() {
        // Reads the meetSession field under lock instead of going through getMeetSession(), and
        // casts the host roster to RosterParticipant.
        synchronized (lock) {
            if (meetSession == null) {
                Log.e(TAG, "getHostRoster failed for session provider is null!");
                return null;
            }
            return (RosterParticipant) meetSession.getHostRoster();
        }
    }

    public boolean isReconnecting() {
        return isReconnectingFlag;
    }

    /**
     * Saves the current VoIP mute status and session id, then leaves the audio.
     */
    public void saveAndLeaveVoip() {
        // Nothing is saved without a session id, because restoreVoip() only restores a state whose
        // id matches the current session.
        if (getMeetSession() != null && getMeetSession().getSessionId() != null) {
            MeetingParticipant myself = getMeetSession().getMyself();
            if (myself != null) {
                Log.i(TAG, "saveAndLeaveVoip: myself={}", myself);
                if (myself.getAudioStatus() != MeetingParticipant.AudioStatus.None) {
                    // Stored as true only for the Mute status; any other joined status restores as
                    // unmuted.
                    PrefsHelper.putBoolean(KEY_MEET_SAVED_MUTE_STATUS,
                            myself.getAudioStatus() == MeetingParticipant.AudioStatus.Mute);
                    PrefsHelper.putString(KEY_MEET_SAVED_SESSION_ID, getMeetSession().getSessionId());
                    leaveAudio(null);
                }
            }
        }
    }

    public void startShareWithFile(Uri uri, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithFile() uri=" + uri);
        // The size is taken from the content Uri through the app context and checked before the
        // session, unlike the path-based overload, which checks the path itself.
        if (UsageLimitUtils.exceedsSizeLimit(FileInfo.getFileSize(BinderAppManager.getAppContext(), uri))) {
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
        if (getFilePresenter() == null) {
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

    public boolean isScreenSharingStarted() {
        MeetSessionCore session = getMeetSession();
        if (session == null) {
            return false;
        }
        // When the session reports screen sharing but there is no local screen share provider,
        // sharing is not treated as started, whatever the component state says.
        if (isScreenSharing() && getScreenShareProvider() == null) {
            Log.d(TAG, "isScreenSharingStarted, false as ScreenShareProvider does not exist");
            return false;
        }
        return session.isComponentStarted(MeetingSdk.FeatureType.ScreenShare);
    }

    public boolean isAutoRejoinDisabled() {
        return autoRejoinDisabled;
    }

    public void startShareWithFile(String path, MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithFile");
        if (UsageLimitUtils.exceedsFileLimit(path)) {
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
        if (getFilePresenter() == null) {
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

    public boolean isSharingActive() {
        // True when any one of file presenting, started screen sharing or co-browsing is on.
        return isFilePresenting() || isScreenSharingStarted() || isCoBrowsing();
    }

    /**
     * Turns on my video with the given camera, joining the video first if needed.
     */
    public void turnOnMyVideo(int cameraId, MeetCallback<Void> callback) {
        // -1 is rejected with error code 2 before the lookup, both through notifyError and through
        // the callback.
        if (cameraId == -1) {
            notifyError("<cameraId> invalid!");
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
        // cameraId is used as an index into CameraType.values(), so any value other than -1 must
        // be a valid ordinal of that enum.
        if (isVideoActive()) {
            // A null callback is replaced with one that only logs, so the camera call always gets
            // a callback.
            turnOnMyVideo(CameraManager.CameraType.values()[cameraId], callback == null ? new MeetCallback<Void>() {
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
            // With no video provider yet, video is joined first and the camera is turned on only
            // after the join succeeds. A failed join reaches the caller's callback, if any, and
            // the camera is never touched.
            joinVideo(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    LiveMeetManager.this.turnOnMyVideo(CameraManager.CameraType.values()[cameraId], callback == null ? new MeetCallback<Void>() {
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

    /**
     * Video counts as active exactly while a video provider is held, whatever videoStatus says.
     */
    public boolean isVideoActive() {
        return videoProvider != null;
    }

    public void stopMeetService() {
        Log.i(TAG, "stopMeetService()");
        // The end action is delivered through startService, so the running MeetService gets the
        // intent and handles the teardown itself.
        Intent srv = new Intent(BinderAppManager.getAppContext(), MeetService.class);
        srv.setAction("belrazo.intent.action.END_MEET");
        BinderAppManager.getAppContext().startService(srv);
    }

    public CoreSession getAudioRouter() {
        return audioRouter;
    }

    /**
     * True only in the Joining state; Joined, Leaving and the rest all return false.
     */
    public boolean isVideoJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }
}
