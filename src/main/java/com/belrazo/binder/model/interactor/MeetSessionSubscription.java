package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Wraps one board subscription on an ApiClient and routes its pushed events to up to seven
 * listeners, one per kind. Each slot holds at most one listener: setting replaces the old one and
 * null clears it.
 */
public class MeetSessionSubscription {
    private static String TAG = "MeetSessionSubscription";

    /**
     * Interface to receive MEET SESSION status events, including session started and stop.
     *
     */
    public interface SessionEventListener {

        /**
         * Called when MEET SESSION is started.
         */
        void onSessionStarted();

        /**
         * Called when a conference (telephony, audio, video or screen sharing) becomes available.
         */
        void onConferenceReady();

        /**
         * Received when host changes
         */
        void onHostChanged();

        /**
         * Received when presenter changes.
         */
        void onPresenterChanged();

        /**
         * Called with the elapsed time of the session.
         *
         * @param seconds the elapsed time
         */
        void onElapsedTimeUpdated(long seconds);

        /**
         * Called when MEET SESSION is ended.
         */
        void onSessionEnded();

        /**
         * Called when MEET SESSION is expired.
         */
        void onSessionExpired();

        /**
         * Called when lock status changed
         */
        void onLockStatusChanged();
    }

    /**
     * Reports MEET_DISCONNECTED, MEET_TIMEOUT and MEET_RECONNECTED events of the subscribed board.
     */
    public interface ConnectionListener {

        /**
         * Called when session switches to the disconnected state.
         *
         */
        void onDisconnected();

        /**
         * Called when session switches to timeout state.
         *
         */
        void onTimeout();

        /**
         * Called when session switches to the reconnected state.
         */
        void onReconnected();
    }

    /**
     * The status is passed on unchanged from the MEET_RECORDING_UPDATE event.
     */
    public interface RecordListener {
        /**
         * Called when the recording status changes.
         *
         * @param status the new recording status
         */
        void onRecordingStatusChanged(int status);
    }

    /**
     * For MEET_PAGE_SHARING_STOPPED, onPageSharingStopped is followed by
     * onScreenSharePageSwitched(null) on the screen share listener.
     */
    public interface PageSharingListener {

        /**
         * Called when current page has been switched.
         *
         */
        void onPageSwitched();

        /**
         * Called when page sharing has been stopped.
         */
        void onPageSharingStopped();

        /**
         * laser point moved
         * @param laserX
         * @param laserY
         */
        void onLaserPointMoved(String pageId, long laserX, long laserY);

        /**
         * for whiteboard clear laser point
         */
        void onLaserPointCleared(String pageId);

        /**
         * Video status update
         * @param timestamp
         */
        void onVideoStatusUpdated(String pageId, int status, long timestamp);
    }

    // screen sharing event, including screen sharing started and stop.
    public interface ScreenShareListener {

        /**
         * Called when screen sharing is started.
         */
        void onScreenShareStarted();

        /**
         * Called when a new screen sharing page created.
         *
         * @param pageId ID of new created screen sharing page.
         */
        void onScreenSharePageCreated(String pageId);

        /**
         * Called when current active screen sharing page has been switched.
         *
         * @param pageId new active screen sharing page.
         */
        void onScreenSharePageSwitched(String pageId);

        /**
         * Called when screen sharing is ended.
         */
        void onScreenShareEnded();

        /**
         * Called when screen sharing meta data updated.
         */
        void onScreenShareUpdated();

        /**
         * Called when requesting screen sharing.
         */
        void onScreenShareRequested();

        /**
         * Called when sharing screen.
         */
        void onScreenSharing();
    }

    /**
     * When a session listener is set, onAudioConfStarted is always followed by
     * SessionEventListener.onConferenceReady.
     */
    public interface AudioConfListener {
        /**
         * Called when an audio conference is started.
         */
        void onAudioConfStarted();

        /**
         * Called when muting audio by host.
         */
        void onMutedByHost();

        /**
         * Called when an audio conference is stopped.
         */
        void onAudioConfEnded();

        /**
         * Called when unmuting audio by host.
         */
        void onUnmutedByHost();

        /**
         * Called when the audio conference gets updated.
         */
        void onAudioConfUpdated();
    }

    /**
     * Only the start is reported. Video conference update and end events are dropped.
     */
    public interface VideoConfListener {
        /**
         * Called when a video conference is started.
         */
        void onVideoConfStarted();

    }

    private ApiClient sdk;
    private String binderId;
    /**
     * Last state value from a subscription payload. It is compared with MEET_STATE_UPTODATE so
     * that an empty in-progress response does not report onSessionStarted a second time. cleanup
     * resets it to null.
     */
    private String state;
    /**
     * Request ID of the active subscription. It is set by subscribeEvents and cleared by
     * unsubscribeEvents, and cleanup unsubscribes only while it is non-null.
     */
    private String reqIdSubscribed;
    private SessionEventListener sessionListener;
    private ConnectionListener connectionListener;
    private PageSharingListener pageSharingListener;
    private RecordListener recordListener;
    private ScreenShareListener screenShareListener;
    private VideoConfListener videoConfListener;
    private AudioConfListener audioConfListener;

    /**
     * Constructor with board ID.
     *
     * @param sdk the iSDK client instance.
     * @param binderId the board ID.
     */
    public MeetSessionSubscription(ApiClient sdk, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.sdk = sdk;
        this.binderId = binderId;
    }

    public MeetSessionSubscription(SessionManager session, String binderId) {
        this(SessionManager.getApiClient(), binderId);
    }

    /**
     * Handles one payload, from either the final subscribe response or an in-progress one. If a
     * payload has both a state and an event key, only the state is handled. A null payload is
     * logged and dropped.
     */
    private void onSubscribed(ResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }
        if (dataResp.hasKey("state")) {
            state = dataResp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + state);
            // Board-level states are only recorded in state. Only MEET_STATE_UPTODATE reaches a
            // listener.
            if ("BOARD_STATE_READY".equals(state) || "BOARD_STATE_UPTODATE".equals(state)) {

            } else if ("MEET_STATE_UPTODATE".equals(state)) {
                if (sessionListener != null) {
                    sessionListener.onSessionStarted();
                }
            }
        } else if (dataResp.hasKey("event")) {
            // Events are handled in list order and routed by name. Names not listed below are
            // ignored.
            List<ResponseData> events = dataResp.getDataList("event");
            for (ResponseData event : events) {
                String eventName = event.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);
                switch (eventName) {

                    // session level listener
                    case "MEET_AUDIO_CONF_STARTED":
                        // Audio, video and screen share starts also call onConferenceReady, so a
                        // session listener alone learns that any of them began.
                        // MEET_TELEPHONY_CONF_READY calls only onConferenceReady.
                        if (audioConfListener != null) {
                            audioConfListener.onAudioConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onConferenceReady();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (audioConfListener != null) {
                            audioConfListener.onAudioConfUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (audioConfListener != null) {
                            audioConfListener.onAudioConfEnded();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (audioConfListener != null) {
                            audioConfListener.onMutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (audioConfListener != null) {
                            audioConfListener.onUnmutedByHost();
                        }
                        break;
                    case "MEET_VIDEO_CONF_STARTED":
                        if (videoConfListener != null) {
                            videoConfListener.onVideoConfStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onConferenceReady();
                        }
                        break;
                    case "MEET_VIDEO_CONF_UPDATED":

                    case "MEET_VIDEO_CONF_ENDED":

                        break;


                    case "MEET_DS_CONF_STARTED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareStarted();
                        }

                        if (sessionListener != null) {
                            sessionListener.onConferenceReady();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareEnded();
                        }
                        break;

                    case "MEET_DS_STATUS_UPDATED":
                        if (screenShareListener != null) {
                            // The status arrives as a long and is narrowed to int. Any value other
                            // than the four below is ignored. page_id is read for every status but
                            // passed on only for 0 and 10.
                            int status = (int) event.getLong("status");
                            String pageId  = event.getString("page_id");
                            switch (status) {
                                case 0:
                                    screenShareListener.onScreenSharePageSwitched(pageId);
                                    break;
                                case 10:
                                    screenShareListener.onScreenSharePageCreated(pageId);
                                    break;
                                case 20:
                                    screenShareListener.onScreenShareRequested();
                                    break;
                                case 25:
                                    screenShareListener.onScreenSharing();
                                    break;
                            }
                        }
                        break;
                    case "MEET_ANNOTATION_ENABLED":

                    case "MEET_ANNOTATION_DISABLED":

                        break;

                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onPageSwitched();
                        }
                        break;
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onPageSharingStopped();
                        }
                        // Stopping page sharing also reports a switch to a null page ID, so a
                        // screen share listener must accept null here.
                        if (screenShareListener != null) {
                            screenShareListener.onScreenSharePageSwitched(null);
                        }
                        break;


                    case "MEET_ELAPSED_TIME":
                        // Read as an int and widened to long for the listener.
                        int seconds = event.getInt("elapsed_time");
                        if (sessionListener != null) {
                            sessionListener.onElapsedTimeUpdated(seconds);
                        }
                        break;
                    case "MEET_ENDED":
                        if (sessionListener != null) {
                            sessionListener.onSessionEnded();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_TIMEOUT":
                        if (connectionListener != null) {
                            connectionListener.onTimeout();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (sessionListener != null) {
                            sessionListener.onSessionExpired();
                        }
                        break;

                    case "MEET_RECORDING_UPDATE":
                        int status = event.getInt("status");
                        if (recordListener != null) {
                            recordListener.onRecordingStatusChanged(status);
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onPresenterChanged();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onHostChanged();
                        }
                        break;
                    case "MEET_TELEPHONY_CONF_READY":
                        if (sessionListener != null) {
                            sessionListener.onConferenceReady();
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (pageSharingListener != null) {
                            // Fields are read only when a page sharing listener is set.
                            String pageId  = event.getString("page_id");
                            long laserX = event.getLong("laser_px");
                            long laserY = event.getLong("laser_py");
                            pageSharingListener.onLaserPointMoved(pageId, laserX, laserY);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (pageSharingListener != null) {
                            String pageId  = event.getString("page_id");
                            pageSharingListener.onLaserPointCleared(pageId);
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onLockStatusChanged();
                        }
                        break;
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (pageSharingListener != null) {
                            String pageId  = event.getString("page_id");
                            int ss = event.getInt("status");
                            long timestamp = event.getLong("timestamp");
                            pageSharingListener.onVideoStatusUpdated(pageId, ss, timestamp);
                        }
                        break;
                    default:
                        break;

                } // end switch(eventName)

            }
        }
    }

    /**
     * Cleans up the subscription and the listeners of this interactor.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + reqIdSubscribed);
        // The subscription is dropped before the listeners are cleared. Listeners are cleared even
        // when no subscription is active.
        if (reqIdSubscribed != null) {
            unsubscribeEvents();
        }
        audioConfListener = null;
        screenShareListener = null;
        sessionListener = null;
        connectionListener = null;
        pageSharingListener = null;
        recordListener = null;
        videoConfListener = null;
        // Resetting state lets a later subscription report onSessionStarted again on its first
        // empty in-progress response.
        state = null;
    }

    /**
     * Set the listener for connection event. Call this API with NULL parameter to clear callback listener.
     *
     * @param listener the listener instance.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Set the listener for page sharing event. Call this API with NULL parameter to clear callback listener.
     *
     * @param listener the listener instance.
     */
    public void setPageSharingListener(PageSharingListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        this.pageSharingListener = listener;
    }

    /**
     * Set record status listener
     *
     * @param listener the record listener
     */
    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    /**
     * Set the listener for screen share event events. Call this API with NULL parameter to clear callback listener.
     *
     * @param listener the listener instance.
     */
    public void setScreenShareListener(ScreenShareListener listener) {
        screenShareListener = listener;
    }

    /**
     * Set the listener for meet session status events. Call this API with NULL parameter to clear callback listener.
     *
     * @param listener the listener instance.
     */
    public void setSessionListener(SessionEventListener listener) {
        this.sessionListener = listener;
    }

    public void setSessionEventListener(SessionEventListener listener) {
        setSessionListener(listener);
    }


    public void setVideoConfListener(VideoConfListener listener) {
        this.videoConfListener = listener;
    }

    public void setAudioConfListener(AudioConfListener listener) {
        this.audioConfListener = listener;
    }

    /**
     * Subscribes board events.
     *
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        // Call once per subscription. Each call makes a new random request ID and overwrites
        // reqIdSubscribed, and only the latest ID is unsubscribed later.
        Request req = new Request("SUBSCRIBE_BOARD");
        reqIdSubscribed = UUID.randomUUID().toString();
        req.setRequestId(reqIdSubscribed);
        req.setObjectId(this.binderId);
        // Registered under the same request ID before the request is executed.
        sdk.addSubscribeListener(reqIdSubscribed, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // An empty in-progress response counts as the session being live. It is reported
                // only if MEET_STATE_UPTODATE has not already fired onSessionStarted.
                if (response.isInProgress()) {
                    if (response.getData() == null) {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (sessionListener != null && !"MEET_STATE_UPTODATE".equals(state)) {
                            sessionListener.onSessionStarted();
                        }
                    } else {
                        onSubscribed(response.getData());
                    }
                } else if (!response.isCanceled()) {
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (sessionListener != null) {
                        // Session is not running.
                        Log.e(TAG, "onExecute think it is session ended!");
                        sessionListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
                // A successful final response is handled like any other payload. Any failure is
                // reported as the session ending.
                if (response.isSuccess()) {
                    onSubscribed(response.getData());
                } else {
                    Log.e(TAG, "onResponse response=" + response);
                    if (sessionListener != null) {
                        // session ended
                        Log.e(TAG, "onResponse think it is session ended!");
                        sessionListener.onSessionEnded();
                    }
                }
            }
        });
        sdk.sendLongRequest(req);
    }

    public void start() {
        subscribeEvents();
    }

    /**
     * Unsubscribes all board events.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        // The local listener is removed and the ID cleared before the server request is sent. The
        // unsubscribe carries its own new request ID, and its result is only logged.
        sdk.removeSubscribeListener(reqIdSubscribed);
        reqIdSubscribed = null;
        Request req = new Request("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderId);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }
}
