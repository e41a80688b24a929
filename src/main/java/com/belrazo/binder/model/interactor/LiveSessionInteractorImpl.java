/*
 * Runs the client side of one live meeting over an ApiClient. A successful start or join passes
 * its response to parseAndSubscribeSession, which stores the board id and meet key and then starts
 * a MeetSessionSubscription and a chat subscription. When that session reports it has started, the
 * roster list and the page list are subscribed too. Their callbacks fill the participants,
 * pagesById, pages and files collections and pass changes on to the SessionListener,
 * RosterListener, MediaStatusListener and PageListeners. Many queries read straight from the SDK's
 * record for binderId, so they return defaults until a meet is running. init must run before
 * anything else, and cleanup cancels the subscriptions and drops the listeners.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.activity.BusEvent;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingParticipant.AudioState;
import com.belrazo.meetsdk.MeetingParticipant.CameraState;
import com.belrazo.meetsdk.MeetingParticipant.VideoState;
import com.belrazo.meetsdk.MeetingSdk.FeatureType;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    /**
     * LoadMeetCallback and MeetQueryCallback also use this tag for their logs, which is why it is
     * package-visible.
     */
    static final String TAG = "LiveSessionInteractorImpl";
    private ApiClient sdk;
    /**
     * Built lazily by subscribeSessionEvents and released by cleanup; null while no session
     * subscription exists.
     */
    private MeetSessionSubscription meetSession;
    private SessionListener listener;
    private RosterListener rosterListener;
    private MediaStatusListener mediaStatusListener;
    /**
     * Assigned only in parseAndSubscribeSession from a successful start or join response. Most SDK
     * lookups are keyed on it, so before then they return null, false, zero or an empty string.
     */
    private String binderId;
    private Board binder;
    /**
     * Also assigned in parseAndSubscribeSession. leaveMeet and endMeet send nothing while it is
     * empty, and ServerLogPolicy puts it into every log-status request.
     */
    private String meetKey;
    /**
     * Every value put here is a RosterParticipant, and several methods cast values back to that
     * type, so any other MeetingParticipant type must not be stored.
     */
    private HashMap<String, MeetingParticipant> participants = new HashMap<>();
    /**
     * Becomes true when the first non-empty comment list arrives; nothing in this class sets it
     * back to false.
     */
    private boolean chatStarted;
    /**
     * audioStarted and videoStarted hold the results of the last updateMediaStatus pass, so a
     * feature-started event fires only when a value goes from false to true.
     */
    private boolean audioStarted;
    private boolean videoStarted;
    /**
     * These three flags are written by the conference listeners registered in
     * subscribeSessionEvents.
     */
    private boolean screenShareActive;
    private boolean audioConfActive;
    private boolean videoConfActive;
    /**
     * When a save listener is set, a session end waits for notifySaveFilesResult before telling
     * the SessionListener. A non-null listener and handler pair also makes isMeetEndPassively
     * true.
     */
    private SaveFilesListener saveFilesListener;
    private SaveFilesHandler saveFilesHandler;

    /**
     * Pages in the order they were first seen. handlePagesResponse3 rebuilds the list, and
     * onPagesCreated, onPagesDeleted and removeOverduePages edit it. getPages hands out this same
     * list, not a copy.
     */
    private final List<EntityBase> pages = new ArrayList<>();
    /**
     * Set by isFilePresenting when the shared page is not a desktop-share page. It is never
     * cleared there, so getCurrentPage also checks that the page is still in pages.
     */
    private Page sharingPage = null;
    /**
     * Adding does not check for duplicates, so a listener added twice gets each event twice.
     */
    private List<PageListener> pageListeners = new ArrayList<>();

    /**
     * Each of these ids serves both as the request id and as the key for sdk.subscribe and
     * sdk.unsubscribe. The pages and roster ids are replaced on every resubscribe; the chat id is
     * fixed once in init.
     */
    private String pagesRequestId;
    private String rosterRequestId;
    private String chatRequestId;
    /**
     * The page id that arrived while co-browsing was enabled. onScreenSharePageSwitched compares
     * against it to tell a co-browse stop from a screen-share stop.
     */
    private String coBrowsePageId;

    /**
     * Insertion order is kept so getFiles returns files in the order the server listed them.
     */
    private Map<String, BinderFile> files;
    /**
     * Includes placeholder pages added by getSharingPage that are not in pages.
     */
    private Map<String, Page> pagesById;
    /**
     * Refreshed on every getMyRoster call. presenterRosterCache is rebuilt by getPresenterRoster
     * when the presenter id changes and cleared by cleanup.
     */
    private RosterParticipant myRosterCache;
    private MeetingParticipant presenterRosterCache;

    /**
     * A Handler built with no arguments is tied to the looper of the thread that constructs this
     * object. logServerEvent posts off-main-thread calls to it, so those posts run on the main
     * thread only if the object is built there.
     */
    private Handler handler = new Handler();
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        files = new LinkedHashMap<>();
        pagesById = new HashMap<>();
    }

    @Override
    public void init(ApiClient isdk, SessionListener listener, RosterListener rosterListener) {
        Log.w(TAG, "init");
        this.sdk = isdk;
        this.listener = listener;
        this.rosterListener = rosterListener;

        // Made once here because subscribeChatMessages and unsubscribeChat have no id of their
        // own. Both depend on init having run, and a later resubscribe reuses this key.
        chatRequestId = UUID.randomUUID().toString();

        // Registration lets onSubscribeEvent receive BusEvent posts; cleanup unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setPageListener(PageListener listener) {
        // Appends rather than replaces, despite the setter-style name.
        pageListeners.add(listener);
    }

    @Override
    public void removeListener(PageListener listener) {
        pageListeners.remove(listener);
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        // The session subscription is dropped first, then the chat, roster and pages
        // subscriptions, and the listeners are nulled last. Callbacks that are already in flight
        // test each listener for null, so they become no-ops.
        if (meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }

        // chatRequestId itself is kept, so another session on this object subscribes chat under
        // the same key.
        unsubscribeChat();
        cancelRosterRequest();
        cancelPagesRequest();

        rosterListener = null;
        listener = null;
        mediaStatusListener = null;
        presenterRosterCache = null;
        saveFilesListener = null;
        // With the handler gone, isMeetEndPassively reports false and notifySaveFilesResult does
        // nothing.
        saveFilesHandler = null;

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setActivityListener(MediaStatusListener l) {
        this.mediaStatusListener = l;
    }

    @Override
    public void fetchRecordingUrl(final ResultCallback<String> callback) {
        // A successful response with no data, or data with no url, completes with null rather than
        // an error.
        logMeetEvent("fetchRecordingUrl");
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.isSuccess()) {
                    String url = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        url = data.getString("url");
                    }
                    if (callback != null) {
                        callback.onCompleted(url);
                    }
                } else {
                    logMeetEvent("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setPreviewCallback(final PreviewCallback callback) {
        // Sends the same public-recording-URL request as fetchRecordingUrl and passes the url as
        // the first argument of onSuccess, with the other two arguments null.
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.isSuccess()) {
                    String url = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        url = data.getString("url");
                    }
                    if (callback != null) {
                        callback.onSuccess(url, null, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public UserBinder getUserBoard() {
        // The binder record's user_board value names the user board. With no value the method
        // returns null rather than an empty UserBinder.
        String ubId = sdk.getStringValue(binderId, "", "user_board");
        UserBinder userBoard = null;
        if (!StringUtils.isEmpty(ubId)) {
            userBoard = new UserBinder();
            userBoard.setId(ubId);
            userBoard.setObjectId(sdk.getUserObjectId());
        }
        return userBoard;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    @Override
    public String getMeetKey() {
        return meetKey;
    }

    @Override
    public String getTopic() {
        // Returns an empty string instead of querying when there is no SDK or no meet binder yet.
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            return "";
        }
        return sdk.getStringValue(binderId, "", "topic");
    }

    @Override
    public void startMeet(MeetSessionModel.JoinOptions options, final ResultCallback<String> callback) {
        Log.d(TAG, "startMeet topic=" + options.topic + " meetBinderId=" + options.meetBinderId + " originalBinderId=" + options.originalBinderId);
        Request request = new Request("START_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // Each optional text field is added only when non-empty. auto_recording and iscall are
        // always sent, and is_flexible is always true.
        if (!StringUtils.isEmpty(options.topic)) {
            request.addDataItem("topic", options.topic);
        }
        if (!StringUtils.isEmpty(options.originalBinderId)) {
            request.addDataItem("original_board_id", options.originalBinderId);
        }
        if (!StringUtils.isEmpty(options.meetBinderId)) {
            request.addDataItem("board_id", options.meetBinderId);
        }
        request.addDataItem("auto_recording", options.autoRecording);
        request.addDataItem("is_flexible", Boolean.TRUE);

        if (options.isCall) {
            // Calls get a single tag whose key is API_MXCallFlag and whose value is the string
            // "true". If the JSON put fails, the tags item is left out and the request is still
            // sent.
            final List<JSONObject> tags = new ArrayList<>();
            JSONObject tagObject = new JSONObject();
            try {
                tagObject.put("key", "API_MXCallFlag");
                tagObject.put("value", Boolean.TRUE.toString());
                tags.add(tagObject);
                request.addDataItem("tags", tags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (options.userBinder != null) {
            // When a user binder is given, its meet session key goes out as meet_key.
            request.addDataItem("meet_key", options.userBinder.getMeetSessionKey());
        }
        request.addDataItem("iscall", options.isCall);

        Log.d(TAG, "startMeet(), request=" + request);
        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String rid) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    // The caller is told first, with the new key: it then waits for the session
                    // key that the subscriptions below bring.
                    if (callback != null) {
                        callback.onCompleted(data.getString("meet_key"));
                    }
                    // The callback has already run at this point, so code inside onCompleted still
                    // sees whatever binderId and meetKey were set before this response.
                    parseAndSubscribeSession(data);
                } else if (response.isCompleted()) {
                    int errCode = response.getErrorCode();
                    String errMsg = response.getErrorDescription();
                    Log.e(TAG, "startMeet, OnResponse = " + errCode + " desc=" + errMsg);
                    callback.onError(errCode, errMsg);
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    @Override
    public void leaveMeet(final ResultCallback<Boolean> callback) {
        logServerEvent(TAG, "leaveMeet mSessionId=" + meetKey);
        // With a meet key the server is asked to leave, and a not-found reply counts as success
        // just like a success. Without a key the callback completes with true at once, and with no
        // callback only a warning is logged.
        if (!TextUtils.isEmpty(meetKey)) {
            Request request = new Request("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", meetKey);

            sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                public void onResponse(Response res, String rid) {
                    if (callback == null) {
                        return;
                    }
                    if (res.isSuccess() || res.isNotFound()) {
                        callback.onCompleted(Boolean.valueOf(true));
                    } else {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            });
        } else if (callback != null) {
            callback.onCompleted(Boolean.valueOf(true));
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }

    }

    @Override
    public void endMeet(final ResultCallback<Boolean> callback) {
        // With no meet key nothing is sent and the callback is never called.
        if (!TextUtils.isEmpty(meetKey)) {
            Request request = new Request("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", meetKey);

            sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                public void onResponse(Response res, String rid) {
                    // Responses that are not yet completed are skipped, so the callback fires
                    // once, on the final response. It is called with no null check.
                    if (!res.isCompleted()) {
                        // ignore
                        return;
                    }

                    if (res.isSuccess()) {
                        callback.onCompleted(Boolean.valueOf(true));
                    } else {
                        Log.w(TAG, "endMeet response=" + res.toString());
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }
            });
        }
    }

    @Override
    public boolean isFlexible() {
        // These role flags come from the binder record and read false while there is no SDK.
        if (sdk == null) {
            return false;
        }
        return sdk.getBooleanValue(binderId, null, "is_flexible");
    }

    @Override
    public boolean isHost() {
        if (sdk == null) {
            return false;
        }
        return sdk.getBooleanValue(binderId, null, "is_host");
    }

    @Override
    public boolean isPresenter2() {
        if (sdk == null) {
            return false;
        }
        boolean isPresenter = sdk.getBooleanValue(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    @Override
    public boolean isUCMeet() {
        // The request is sent with sendSyncRequest and the AtomicBoolean is read after it returns.
        // The answer is therefore true only if the callback ran and saw a matching tag before the
        // return; otherwise it stays false.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("property", "tags");

        final AtomicBoolean isUCMeet = new AtomicBoolean(false);

        sdk.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> list = data.getDataList("tags");
                        if (list != null) {
                            for (ResponseData res : list) {
                                // Each tag is built from its id and the binder id. The name and
                                // value checks below rely on what Tag resolves from those.
                                Tag tag = new Tag();
                                tag.setId(res.getString("id"));
                                tag.setObjectId(binderId);
                                // Matches the API_MXCallFlag=true tag that startMeet adds for
                                // calls.
                                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                                    isUCMeet.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });

        return isUCMeet.get();
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    @Override
    public boolean isMeetLocked() {
        // Reads is_locked from the binder record. lockMeet and unlockMeet change it on the server.
        return sdk.getBooleanValue(binderId, "", "is_locked");
    }

    @Override
    public int getRecordingStatus() {
        if (sdk == null) {
            return 0;
        }
        // Returns the raw integer from the binder record, or 0 when there is no SDK.
        return sdk.getIntValue(binderId, null, "recording_status");
    }

    @Override
    public void switchToMeet2(final ResultCallback<Void> callback) {
        // Without a binder id the method returns before sending anything, so the callback is never
        // called.
        if (StringUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }

        logMeetEvent("switchToMeet()");
        Request req = new Request("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The only change sent is iscall set to false on the current binder.
        req.addDataItem("iscall", Boolean.FALSE);

        Log.d(TAG, "switchToMeet(), request={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String rid) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    logMeetEvent("switchToMeet() success!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMeetEvent("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteToMeet2(
            List<String> phoneNums,
            List<String> emails,
            List<String> userIds,
            List<String> uniqueIds,
            List<String> teamIds,
            Map<String, List<String>> crossOrgUniqueIds,
            String inviteMsg,
            final ResultCallback<Void> callback) {
        Request request = new Request("MEET_INVITE_IN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        // Each list is sent only when it is non-null and non-empty, so the server never receives
        // an empty array for a category.
        if (!CollectionUtils.isEmpty(phoneNums)) {
            request.addDataItem("phone_nums", phoneNums);
        }

        if (emails != null && !emails.isEmpty()) {
            request.addDataItem("emails", emails);
        }

        if (userIds != null && !userIds.isEmpty()) {
            request.addDataItem("user_ids", userIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.addDataItem("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            request.addDataItem("team_ids", teamIds);
        }

        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            // Each org id becomes one entry holding org_id and its unique_ids. For example,
            // {o1=[a, b]} turns into [{org_id=o1, unique_ids=[a, b]}]. The order of entries
            // follows the map's key order.
            List<Map<String, Object>> crossOrgUniqueIdList = new ArrayList<Map<String, Object>>();
            for (String key : crossOrgUniqueIds.keySet()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUniqueIds.get(key));
                crossOrgUniqueIdList.add(map);
            }
            // Below KitKat the entry list is sent as a JSON string made by JsonHelper.stringify;
            // from KitKat on, the list object itself is sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                request.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIdList));
            } else {
                request.addDataItem("cross_org_unique_ids", crossOrgUniqueIdList);
            }
        }

        logMeetEvent("inviteToMeet(), req = " + request);
        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.isSuccess()) {
                    logMeetEvent("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMeetEvent("inviteToMeet(), failed with error=" + response.getErrorDescription() + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public MeetingParticipant getMyRoster() {
        // Returns null before a meet is started or joined. Callers such as setSelfAsPresenter cast
        // and dereference the result, so they need a running meet.
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }

        // myself_roster gives the key of this user's roster entry in the binder record, and that
        // entry's id field is used as the participants key.
        String myRosterId = sdk.getStringValue(binderId, "", "myself_roster");
        String rosterId = sdk.getStringValue(binderId, myRosterId, "id");

        myRosterCache = (RosterParticipant) participants.get(rosterId);
        // A missing entry is created and stored, so later calls return the same object until
        // roster events replace or remove it.
        if (myRosterCache == null) {
            // don't find the roster, create new one;
            Log.w(TAG,"getMyRoster, don't find the roster, create new one!");
            myRosterCache = new RosterParticipant(sdk, binderId, myRosterId);
            participants.put(rosterId, myRosterCache);
        }
        return myRosterCache;
    }

    @Override
    public MeetingParticipant getHostRoster() {
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }

        // An empty host_roster value means there is no host and returns null.
        String hostRosterId = sdk.getStringValue(binderId, "", "host_roster");
        if (TextUtils.isEmpty(hostRosterId)) {
            return null;
        }
        String rosterId = sdk.getStringValue(binderId, hostRosterId, "id");

        RosterParticipant hostRoster = (RosterParticipant) participants.get(rosterId);
        // Unlike getMyRoster, a host entry built here is not stored. Repeated calls therefore
        // return separate objects until the roster subscription adds that participant.
        if (hostRoster == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            hostRoster = new RosterParticipant(sdk, binderId, hostRosterId);
        }
        return hostRoster;
    }

    @Override
    public MeetingParticipant getParticipantById(String id) {
        return participants.get(id);
    }

    @Override
    public MeetingParticipant getParticipantByUid(long uid) {
        // Linear scan comparing each participant's ssrc with uid. The do-while returns null once
        // the iterator runs out, and if two participants share an ssrc, the first in HashMap order
        // wins.
        Iterator<MeetingParticipant> it = participants.values().iterator();
        MeetingParticipant participant;
        do {
            if (!it.hasNext()) {
                return null;
            }

            participant = it.next();
        } while (((RosterParticipant) participant).getSsrc() != uid);

        return participant;
    }

    @Override
    public boolean hasOtherPresenter() {
        // Returns true at the first participant that is a presenter and is not this user. An empty
        // map returns false.
        Collection<MeetingParticipant> participants = this.participants.values();
        if (participants != null) {
            Iterator iterator = participants.iterator();

            MeetingParticipant user;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                user = (MeetingParticipant) iterator.next();
            } while (!((RosterParticipant) user).isPresenter() || user.isMyself());

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasActiveMedia() {
        // Returns true at the first participant, this user included, whose video or audio state is
        // anything but None. updateMediaStatus, by contrast, skips this user.
        boolean active = false;
        Iterator iterator = this.participants.values().iterator();

        while (iterator.hasNext()) {
            MeetingParticipant participant = (MeetingParticipant) iterator.next();
            if (participant.getVideoState() != VideoState.None
                    || participant.getAudioState() != AudioState.None) {
                return true;
            }
        }

        return active;
    }

    @Override
    public MeetingParticipant getPresenterRoster() {
        if (sdk == null) {
            return null;
        }

        // The cache is kept while its participant id equals the presenter_roster value.
        // StringUtils.equals treats two nulls as equal, and any change in the id rebuilds the
        // cache.
        String presenterRosterId = sdk.getStringValue(binderId, null, "presenter_roster");
        if (presenterRosterCache == null || !StringUtils.equals(presenterRosterCache.getParticipantId(), presenterRosterId)) {
            presenterRosterCache = new RosterParticipant(sdk, binderId, presenterRosterId);
        }

        return presenterRosterCache;
    }

    @Override
    public void setPresenterTo(final MeetingParticipant participant, final ResultCallback<Boolean> callback) {
        logMeetEvent("setPresenterTo participant=" + participant);

        Request request = new Request("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        // The participant must be a RosterParticipant because of the cast. The callback is invoked
        // with no null check, so callers must pass one.
        request.addDataItem("roster_id", ((RosterParticipant) participant).getId());

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " +
                            ((RosterParticipant) participant).getEmail());
                    logMeetEvent("setPresenterTo error=" + response.getErrorDescription());

                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setSelfAsPresenter(final boolean forcePresenter, final ResultCallback<Boolean> callback) {
        logMeetEvent("setPresenterTo participant=" + getMyRoster());

        Request request = new Request("SET_PRESENTER");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        // GRAB_ON_IDLE is added only when forcePresenter is true; otherwise the request is an
        // ordinary presenter change for this user.
        if (forcePresenter) {
            request.addDataItem("GRAB_ON_IDLE", Boolean.TRUE);
        }
        // getMyRoster may create and store this user's entry as a side effect. Before a meet is
        // running it returns null, which this cast-and-dereference needs to avoid.
        request.addDataItem("roster_id", ((RosterParticipant) getMyRoster()).getId());

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((RosterParticipant) getMyRoster()).getEmail());
                    logMeetEvent("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setHostTo(final MeetingParticipant participant, final ResultCallback<Boolean> callback) {
        logMeetEvent("setHostTo participant=" + participant);

        Request request = new Request("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        // As with setPresenterTo, a RosterParticipant and a non-null callback are required.
        request.addDataItem("roster_id", ((RosterParticipant) participant).getId());

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " +
                            ((RosterParticipant) participant).getEmail());
                    logMeetEvent("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public boolean isScreenSharing() {
        // Both this check and isCoBrowsing need page sharing to be started and a sharing page to
        // exist. A desktop-share page then counts as screen sharing when the co-browsing flag is
        // off and as co-browsing when it is on.
        if (!isPageSwitched()) {
            return false;
        }

        // getSharingPage may add a placeholder page to pagesById as a side effect.
        Page sharingPage = getSharingPage();
        if (sharingPage == null) {
            return false;
        }

        if (sharingPage.isDesktopSharePage() && !isCoBrowsingEnabled()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isCoBrowsing() {
        if (!isPageSwitched()) {
            return false;
        }

        Page sharingPage = getSharingPage();
        if (sharingPage == null) {
            return false;
        }

        if (sharingPage.isDesktopSharePage() && isCoBrowsingEnabled()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isOtherVideoStarted() {
        // True only when session_video_status is exactly 10. This method does not check for a
        // missing SDK the way its neighbours do.
        long status = sdk.getLongValue(binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, status);

        return (status == 10L);
    }

    @Override
    public boolean isFilePresenting() {
        if (!isPageSwitched()) {
            return false;
        }

        Page sharingPage = getSharingPage();
        if (sharingPage == null) {
            return false;
        }

        // Besides answering, this records the shared page in sharingPage, which getCurrentPage
        // reads later. onPageSwitched calls this method so the current page follows the presenter.
        if (!sharingPage.isDesktopSharePage()) {
            this.sharingPage = sharingPage;
            return true;
        }

        return false;
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    @Override
    public Page getSharingPage() {
        if (sdk == null || binderId == null) {
            return null;
        }

        Page sharingPage = null;
        // The page id comes from page_share_sharing_page. An id with no known page gets a
        // placeholder that is put into pagesById but not into pages, so getPageById finds it but
        // getPages does not list it.
        String pageId = sdk.getStringValue(binderId, null, "page_share_sharing_page");
        if (StringUtils.isNotEmpty(pageId)) {
            sharingPage = pagesById.get(pageId);
            if (sharingPage == null) {
                sharingPage = new Page();
                sharingPage.setObjectId(binderId);
                sharingPage.setId(pageId);
                pagesById.put(pageId, sharingPage);
            }
        }

        return sharingPage;
    }

    @Override
    public Page getCurrentPage() {

        // Returns sharingPage only while some entry in pages equals it, as judged by Page.equals.
        // Otherwise, or when no page has been recorded, it returns null.
        if (sharingPage != null) {
            for (EntityBase page : pages) {
                if (sharingPage.equals(page)) {
                    return sharingPage;
                }
            }
        }
        return null;
    }

    @Override
    public void retrievePages2(final ResultCallback<List<EntityBase>> callback) {
        logServerEvent(TAG, "retrievePages");

        // Dropping the old pages subscription first means only one pages subscription is live at a
        // time.
        cancelPagesRequest();

        Request request = new Request("RETRIEVE_LIST");
        pagesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent. onExecute
        // carries the full list and rebuilds the model; onResponse carries incremental changes.
        sdk.subscribe(pagesRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                handlePagesResponse3(response, callback);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                handlePagesUpdate(response);
            }
        });
        request.setRequestId(pagesRequestId);
        request.setObjectId(binderId);
        request.setSubscribe(true);
        // The subscribed property is files, and the option asks for their pages to be loaded too.
        // handlePagesResponse3 therefore reads pages nested under each file.
        request.addOption("is_load_pages");
        request.addDataItem("property", "files");

        Log.d(TAG, "retrievePages(), req=" + request);
        sdk.sendSubscribeRequest(request);
    }

    @Override
    public List<EntityBase> getPages() {
        // Returns the live list, so callers see later changes and must not modify it.
        return pages;
    }

    @Override
    public Page getPageById(String pageId) {
        if (pageId == null) {
            return null;
        }

        return pagesById.get(pageId);
    }

    @Override
    public List<BinderFile> getFiles() {
        // Returns a copy in insertion order, so callers may change it freely.
        return new ArrayList<>(files.values());
    }

    public boolean isPageSwitched() {
        boolean switched = false;

        if (sdk != null && !TextUtils.isEmpty(binderId)) {
            // page_share_is_started from the binder record; false while there is no SDK or binder.
            switched = sdk.getBooleanValue(binderId, null, "page_share_is_started");
            Log.d(TAG, "isPageSwitched switched=" + switched);
        }
        return switched;
    }

    @Override
    public List<MeetingParticipant> getParticipants() {
        // Returns a copy in HashMap order, which need not match join order.
        return new ArrayList<>(participants.values());
    }

    /**
     * Keeps only the newest desktop-share page by created time. Each older one is dropped from
     * pagesById, pages and the given list. The loop walks a copy of pagesById.values(), so it can
     * remove from the map while iterating.
     */
    private void removeOverduePages(List<? extends EntityBase> entities) {
        List<Page> pages = new ArrayList<>(pagesById.values());
        Page last = null;
        for (Page current : pages) {
            if (!current.isDesktopSharePage()) {
                continue;
            }

            if (last == null) {
                last = current;
                continue;
            }

            // Example with desktop-share pages met in the order A(t=5), B(t=9), C(t=7): A becomes
            // last; B makes A the older page, which is removed, and B becomes last; C is older
            // than B, so C is removed. Only B is left. When two times are equal, the page met
            // earlier is removed.
            Page older = last;
            Page newer = current;
            if (last.getCreatedTime() > current.getCreatedTime()) {
                older = current;
                newer = last;
            }
            if (older != null) {
                Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", newer.getId(), older.getId());
                pagesById.remove(older.getId());
                this.pages.remove(older);
                entities.remove(older);
            }

            last = newer;
        }
    }

    private void handlePagesResponse3(Response response, final ResultCallback<List<EntityBase>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        logMeetEvent("handlePagesResponse response=" + response);

        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        // The model is cleared before the status is checked, so a failed response leaves pages,
        // pagesById and files empty while the callback receives the error.
        pages.clear();
        pagesById.clear();
        files.clear();

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<EntityBase> list = new ArrayList<>();
            ResponseData responseData = response.getData();

            if (responseData != null) {
                final List<ResponseData> rspFiles = responseData.getDataList("files");
                if (rspFiles != null) {
                    // A file with no pages adds itself to the result, while a file with pages adds
                    // each of its pages instead. For example, F1 with P1 and P2 plus F2 with none
                    // gives [P1, P2, F2]; files holds F1 and F2, and pages holds P1 and P2.
                    for (ResponseData rspFile : rspFiles) {
                        String fileId = rspFile.getString("id");
                        // The map was just cleared, so this lookup finds a file only when the same
                        // id appears twice in one response.
                        BinderFile file = files.get(fileId);
                        if (file == null) {
                            file = new BinderFile();
                            file.setId(fileId);
                            file.setObjectId(binderId);
                            files.put(fileId, file);
                        }
                        List<ResponseData> rspPages = rspFile.getDataList("pages");
                        if (rspPages == null || rspPages.isEmpty()) {
                            list.add(file);
                            continue;
                        }

                        for (ResponseData rspPage : rspPages) {
                            String pageId = rspPage.getString("id");
                            // A page id repeated across files is stored once in pages and
                            // pagesById but appears in the result once per occurrence.
                            Page page = pagesById.get(pageId);
                            if (page == null) {
                                page = new Page();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                pagesById.put(pageId, page);

                                pages.add(page);
                            }

                            list.add(page);
                        }
                    }

                    removeOverduePages(list);
                }
            }

            // The callback is null when the pages were requested by onSessionStarted. In that case
            // the initial list is only stored, and PageListeners hear only of later changes.
            if (callback != null) {
                callback.onCompleted(list);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Sorts each change entry into a group by its operation, then sends the groups to the handlers
     * below in a fixed order: added files, deleted files, created pages, deleted pages. Status
     * values other than SUCCESS are ignored.
     */
    private void handlePagesUpdate(Response response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);

        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderFile> addedFiles = new ArrayList<>();
            List<BinderFile> updatedFiles = new ArrayList<>();
            List<BinderFile> deletedFiles = new ArrayList<>();
            List<Page> updatedPages = new ArrayList<>();
            List<Page> addedPages = new ArrayList<>();
            List<Page> deletedPages = new ArrayList<>();

            ResponseData responseData = response.getData();
            if (responseData != null) {
                final List<ResponseData> rspFiles = responseData.getDataList("files");
                if (rspFiles != null) {
                    for (ResponseData rspFile : rspFiles) {
                        String fileId = rspFile.getString("id");
                        String operation = rspFile.getString("operation");
                        final ResponseData fileEvent = rspFile.getData("event");
                        if ("ADD".equals(operation)) {
                            // An added file is not stored here; onFilesAdded puts it into files
                            // before notifying listeners.
                            BinderFile file = files.get(fileId);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binderId);
                            }

                            addedFiles.add(file);

                            continue;
                        }

                        if ("UPDATE".equals(operation)) {
                            // Updates are acted on only for files already known; unknown ids are
                            // dropped.
                            BinderFile file = files.get(fileId);
                            if (file != null) {

                                if (fileEvent != null) {
                                    // Handle the event
                                    String name = fileEvent.getString("name");
                                    if ("FILE_UPLOAD".equals(name)) {
                                        String upStatus = fileEvent.getString("upload_status");
                                        if ("UPLOADING".equals(upStatus)) {
                                        } else if ("DONE".equals(upStatus)) {
                                        } else if ("ERROR".equals(upStatus)) {
                                        } else if ("CONVERT_FAILED".equals(upStatus)) {
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(upStatus)) {
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(name)) {
                                        int status = fileEvent.getInt("file_convert_status");
                                        // Any file_convert_status of 40 or more is treated as a
                                        // failed conversion and passed to notifyFileConvertFailed.
                                        if (status >= 40) {
                                            notifyFileConvertFailed(file);
                                        }
                                    }
                                }

                                updatedFiles.add(file);
                            }

                            continue;
                        }

                        if ("DELETE".equals(operation)) {
                            // The file is removed from files here. onFilesDeleted removes it
                            // again, which has no further effect, and then notifies listeners.
                            BinderFile file = files.remove(fileId);
                            if (file != null) {
                                deletedFiles.add(file);
                            }

                            continue;
                        }

                        if ("PAGE_CREATE".equals(operation)) {
                            String pageId = rspFile.getString("page_id");
                            // PAGE_CREATE counts only for ids not yet in pagesById, so a repeated
                            // create does not add the page twice. PAGE_UPDATE and PAGE_DELETE
                            // count only for ids that are already known.
                            Page page = pagesById.get(pageId);
                            if (page == null) {
                                page = new Page();
                                page.setId(pageId);
                                page.setObjectId(binderId);
                                addedPages.add(page);
                            }

                            continue;
                        }

                        if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = rspFile.getString("page_id");
                            Page page = pagesById.get(pageId);
                            if (page != null) {
                                updatedPages.add(page);
                            }

                            continue;
                        }

                        if ("PAGE_DELETE".equals(operation)) {
                            String pageId = rspFile.getString("page_id");
                            Page page = pagesById.get(pageId);
                            if (page != null) {
                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }

            if (!addedFiles.isEmpty()) {
                onFilesAdded(addedFiles);
            }

            if (!deletedFiles.isEmpty()) {
                onFilesDeleted(deletedFiles);
            }

            if (!addedPages.isEmpty()) {
                onPagesCreated(addedPages);
            }

            if (!deletedPages.isEmpty()) {
                onPagesDeleted(deletedPages);
            }
        }
    }

    private void handleRostersResponse(ResponseData data) {
        // The data must contain a rosters list, since the loop dereferences it. Entries with an
        // empty id are skipped.
        List<ResponseData> rsps = data.getDataList("rosters");
        for (ResponseData rsp : rsps) {
            String rosterId = rsp.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
                continue;
            }

            // Lookup goes through lookupParticipantId so the key matches the getParticipantId key
            // used when storing. Known participants are left untouched.
            String participantId = RosterParticipant.lookupParticipantId(sdk, binderId, rosterId);
            MeetingParticipant participant = participants.get(participantId);
            if (participant == null) {
                participant = new RosterParticipant(sdk, binderId, rosterId);
                participants.put(participant.getParticipantId(), participant);
                // Media status is recomputed after each new participant. No RosterListener join
                // events are sent for this initial list, unlike onRosterEnter.
                updateMediaStatus();
            }
        }

        // Runs once per full roster list, after all participants have been added, so the joined
        // count is complete.
        updateServerLogPolicy();
    }

    private void handleRostersUpdated(ResponseData data) {
        List<ResponseData> rsps = data.getDataList("rosters");
        for (ResponseData rsp : rsps) {
            String rosterId = rsp.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
                continue;
            }

            // The operation string is switched on below, and switching on a null String throws
            // NullPointerException, so every entry with an id must also carry an operation.
            String operation = rsp.getString("operation");

            Log.d(TAG, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);

            // Only ADD, UPDATE and DELETE have handlers; any other operation is ignored.
            switch (operation) {
                case "ADD":
                    onRosterEnter(rosterId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterId);
                    break;
                case "DELETE":
                    onRosterLeft(rosterId);
                default:
                    break;
            }
        }
    }

    private void updateServerLogPolicy() {
        // The roster index is the number of JOINED participants minus one. For example, three
        // joined gives index 2. With none joined the index is left unset, and setRosterIndex keeps
        // only the first value it is given.
        int joinedCount = 0;
        for (MeetingParticipant participant : participants.values()) {
            if (((RosterParticipant) participant).getInviteState() == RosterParticipant.InviteState.JOINED) {
                joinedCount++;
            }
        }
        if (joinedCount > 0) {
            serverLogPolicy.setRosterIndex(joinedCount - 1);
        }
        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenter(isPresenter2());
    }

    private void handleChatComments(ResponseData data) {
        List<ResponseData> comments = data.getDataList("comments");
        // The Chat feature is reported once, when the first non-empty comment list arrives. Empty
        // lists and later lists change nothing.
        if (!chatStarted && comments != null && comments.size() != 0) {
            if (mediaStatusListener != null) {
                mediaStatusListener.onFeatureStarted(FeatureType.Chat);
            }
            chatStarted = true;
        }
    }

    private boolean isCoBrowsingEnabled() {
        // The co-browsing flag comes from the binder record under the desktop_share__is_cobrowsing
        // key.
        return sdk.getBooleanValue(binderId, null, "desktop_share__is_cobrowsing");
    }

    private void onFilesAdded(List<BinderFile> files) {
        Iterator<BinderFile> itr = files.iterator();
        while (itr.hasNext()) {
            BinderFile file = itr.next();
            // Each file is stored before the listeners hear of it, so a listener calling getFiles
            // already sees it.
            this.files.put(file.getId(), file);

            for (PageListener listener : pageListeners) {
                listener.onFileCreated(file);
            }
        }
    }

    private void onFilesDeleted(List<BinderFile> files) {
        Iterator<BinderFile> itr = files.iterator();
        while (itr.hasNext()) {
            BinderFile file = itr.next();
            this.files.remove(file.getId());

            for (PageListener listener : pageListeners) {
                listener.onFileDeleted(file);
            }
        }
    }

    private void onPagesCreated(List<Page> pages) {
        int count = pages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + count);
        logServerEvent(TAG, "onBinderPagesCreated pages=" + count);

        Iterator<Page> itr = pages.iterator();

        while (itr.hasNext()) {
            Page page = itr.next();
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            // Pages are registered before removeOverduePages runs, so a new desktop-share page can
            // displace an older stored one, or be dropped itself if it is the older one.
            pagesById.put(page.getId(), page);
            this.pages.add(page);
        }

        removeOverduePages(pages);

        // removeOverduePages may remove entries from this list. Listeners see only the surviving
        // pages, and if none survive they are not called.
        if (!pages.isEmpty()) {
            for (PageListener listener : pageListeners) {
                listener.onPagesCreated(pages);
            }
        }
    }

    private void onPagesDeleted(List<Page> input) {
        int count = input.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + count);
        logServerEvent(TAG, "onBinderPagesDeleted pages=" + count);

        // The listeners are copied before any callback runs, so a listener that calls
        // removeListener from onPagesDeleted does not disturb the loop. The count is only the
        // starting capacity.
        List<PageListener> listeners = new ArrayList<>(count);
        listeners.addAll(pageListeners);

        Iterator<Page> itr = input.iterator();
        while (itr.hasNext()) {
            Page page = itr.next();
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            pagesById.remove(page.getId());
            this.pages.remove(page);
        }

        for (PageListener listener : listeners) {
            listener.onPagesDeleted(input);
        }
    }

    private void onRosterEnter(String rosterId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterId);

        String participantId = RosterParticipant.lookupParticipantId(sdk, binderId, rosterId);
        // An ADD for a participant who is already present is ignored, so a repeated event does not
        // raise a second join.
        if (participants.get(participantId) != null) {
            return;
        }

        MeetingParticipant participant = new RosterParticipant(sdk, binderId, rosterId);
        participants.put(participant.getParticipantId(), participant);
        // Media status is updated before the RosterListener is told, so any feature-started event
        // fires ahead of onParticipantJoined.
        updateMediaStatus();

        if (rosterListener != null) {
            rosterListener.onParticipantJoined(participant);
        }

        logServerEvent(TAG, "onRosterEnter participant=" + participant + " rosterId=" + rosterId + " participant count=" + participants.size());
    }

    private void onRosterLeft(String rosterId) {
        String participantId = RosterParticipant.lookupParticipantId(sdk, binderId, rosterId);
        MeetingParticipant participant = participants.get(participantId);

        // The leave is logged even when the participant is unknown; only known participants are
        // removed and reported.
        logServerEvent(TAG, "onRosterLeft participant=" + participant + " rosterItemId=" + rosterId + " participant count=" + participants.size() + " participantId=" + participantId);

        if (participant != null) {
            participants.remove(participant.getParticipantId());

            if (rosterListener != null) {
                rosterListener.onParticipantLeft(participant);
            }
        }
    }

    private void onRosterUpdated(String rosterId) {

        Log.d(TAG, "onRosterUpdated rosterId= " + rosterId);
        String participantId = RosterParticipant.lookupParticipantId(sdk, binderId, rosterId);
        MeetingParticipant participant = participants.get(participantId);
        if (participant != null) {
            Log.d(TAG,"onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG,"onRosterUpdated can't find participant with Id=" + rosterId);
            // An unknown participant gets a throwaway RosterParticipant that is passed to the
            // listener but never stored in participants.
            participant = new RosterParticipant(sdk, binderId, rosterId);
        }

        // getMyRoster may store this user's entry as a side effect of this log call.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());

        updateMediaStatus();

        if (rosterListener != null) {
            rosterListener.onParticipantUpdated(participant);
        }

        logServerEvent(TAG, "onRosterUpdated participant=" + participant + " participant count=" + participants.size());
    }

    /**
     * Other participants decide the flags: video counts as started when any of them has the camera
     * InCameraOn, and audio when any has a video or audio state other than None. Only a
     * false-to-true change fires onFeatureStarted, and there is no stopped event. For example, a
     * remote camera turning on fires Video once, the next pass fires nothing, and after all
     * cameras are off, turning one on fires Video again.
     */
    private void updateMediaStatus() {
        logServerEvent(TAG, "checkVideoAudioStatus");
        boolean videoStarted = false;
        boolean audioStarted = false;
        Iterator iterator;
        MeetingParticipant participant;
        for (iterator = this.participants.values().iterator(); iterator.hasNext(); ) {
            participant = (MeetingParticipant) iterator.next();
            if (!participant.isMyself()) {
                if (participant.getCameraState() == CameraState.InCameraOn) {
                    videoStarted = true;
                }

                if (participant.getVideoState() != VideoState.None || participant.getAudioState() != AudioState.None) {
                    audioStarted = true;
                }
            }
        }

        if (!this.videoStarted && videoStarted) {
            logServerEvent(TAG, "checkVideoAudioStatus video component started");
            if (this.mediaStatusListener != null) {
                this.mediaStatusListener.onFeatureStarted(FeatureType.Video);
            }
        }

        this.videoStarted = videoStarted;
        if (!this.audioStarted && audioStarted) {
            logServerEvent(TAG, "checkVideoAudioStatus audio component started");
            if (this.mediaStatusListener != null) {
                this.mediaStatusListener.onFeatureStarted(FeatureType.Audio);
            }
        }

        this.audioStarted = audioStarted;
    }

    private void parseAndSubscribeSession(ResponseData data) {
        // binderId and meetKey are set before the subscriptions start because those subscriptions
        // and their callbacks read both fields. A fresh Board object is made on every call.
        binderId = data.getString("board_id");
        binder = new Board();
        binder.setObjectId(binderId);

        meetKey = data.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + meetKey);

        subscribeSessionEvents();
        subscribeChatMessages();
    }

    private void unsubscribeChat() {
        // The id is not cleared, so a later subscribeChatMessages can reuse it.
        if (chatRequestId != null) {
            sdk.unsubscribe(chatRequestId);
        }
    }

    private void subscribeChatMessages() {
        Request request = new Request("RETRIEVE_LIST");
        // Reuses the id made in init. The initial comment list and later updates both go through
        // handleChatComments.
        request.setRequestId(chatRequestId);
        request.setObjectId(getBinderId());
        request.setSubscribe(true);
        request.addDataItem("property", "comments");

        sdk.subscribe(chatRequestId, new ApiClient.SubscribeListener() {
            public void onExecute(Response response, String requestId) {
                if (response.isSuccess()) {
                    handleChatComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }

            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    handleChatComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }
            }
        });

        sdk.sendSubscribeRequest(request);
    }

    private void subscribeSessionEvents() {
        Log.w(TAG, "subscribeEvents");

        // Listeners are registered only when the subscription is first built. If one already
        // exists, it is started again with the binder id and listeners it was created with.
        if (meetSession == null) {
            meetSession = new MeetSessionSubscription(sdk, binderId);
            meetSession.setSessionEventListener(new MeetSessionSubscription.SessionEventListener() {
                @Override
                public void onSessionStarted() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    logServerEvent(TAG, "onSessionReady retrieve pages");
                    // A session start subscribes the roster, requests pages with no callback, and
                    // then reports the meet key. That report is the session key a startMeet caller
                    // waits for.
                    subscribeRosterList();
                    retrievePages2(null);

                    if (listener != null) {
                        listener.onSessionKeyReceived(meetKey);
                    }
                }

                @Override
                public void onSessionExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    logServerEvent(TAG, "onSessionExpired");
                    if (listener != null) {
                        listener.onSessionExpired();
                    }
                }

                @Override
                public void onLockStatusChanged() {
                    logServerEvent(TAG, "onSessionLockStateChange");
                    if (listener != null) {
                        listener.onSessionInfoChanged();
                    }
                }

                @Override
                public void onConferenceReady() {
                    Log.w(TAG, "onSessionUpdated ");
                    if (listener != null) {
                        listener.onSessionUpdated();
                    }
                }

                @Override
                public void onElapsedTimeUpdated(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    logServerEvent(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (listener != null) {
                        listener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                @Override
                public void onPresenterChanged() {
                    // The log policy is updated before the RosterListener is told.
                    serverLogPolicy.setPresenter(isPresenter2());

                    logServerEvent(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onPresenterChanged();
                    }
                }

                @Override
                public void onHostChanged() {
                    serverLogPolicy.setHost(isHost());

                    logServerEvent(TAG, "onPresenterChange");
                    if (rosterListener != null) {
                        rosterListener.onHostChanged();
                    }
                }

                @Override
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    logServerEvent(TAG, "onSessionEnded");

                    // With a save listener, onSessionEnded is held back until
                    // notifySaveFilesResult passes a result to this handler. A true result
                    // forwards onSessionEnded if a listener is still set at that moment; a false
                    // result does not forward it.
                    if (saveFilesListener != null) {
                        saveFilesHandler = new SaveFilesHandler() {
                            @Override
                            public void handle(boolean result) {
                                Log.i(TAG, "SaveMeetFilesHandler: result={}", result);
                                if (listener != null && result) {
                                    listener.onSessionEnded();
                                }
                            }
                        };

                        saveFilesListener.onSaveFiles(getMeetKey(), saveFilesHandler);
                    } else {
                        if (listener != null) {
                            listener.onSessionEnded();
                        }
                    }
                }
            });

            meetSession.setConnectionListener(new MeetSessionSubscription.ConnectionListener() {
                // Set by onDisconnected and never set back to false. onReconnected reports only
                // after at least one disconnect, and every reconnect after that is reported.
                boolean disconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    logServerEvent(TAG, "onDisconnected");
                    if (listener != null) {
                        listener.onSessionDisconnected();
                    }

                    disconnected = true;
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    logServerEvent(TAG, "onReconnected isDisconnected=" + disconnected);
                    if (listener != null && disconnected) {
                        listener.onSessionReconnected();
                    }
                }

                @Override
                public void onTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    logServerEvent(TAG, "onReconnectingTimeout");
                    if (listener != null) {
                        listener.onSessionReconnectingTimeout();
                    }
                }
            });

            meetSession.setRecordListener(new MeetSessionSubscription.RecordListener() {

                @Override
                public void onRecordingStatusChanged(int state) {
                    Log.d(TAG, "onRecordStateChanged state=" + state);
                    logServerEvent(TAG, "onRecordStateChanged state=" + state);
                    if (listener != null) {
                        listener.onSessionRecordStateChanged(state);
                    }
                }
            });

            meetSession.setAudioConfListener(new MeetSessionSubscription.AudioConfListener() {

                @Override
                public void onAudioConfStarted() {
                    logServerEvent(TAG, "onAudioConfStarted");
                    audioConfActive = true;
                }

                @Override
                public void onAudioConfUpdated() {
                    logServerEvent(TAG, "onAudioConfUpdated");
                    audioConfActive = true;
                }

                @Override
                public void onMutedByHost() {
                    logServerEvent(TAG, "onAudioMutedByHost");
                }

                @Override
                public void onUnmutedByHost() {
                    logServerEvent(TAG, "onAudioUnmutedByHost");
                }

                @Override
                public void onAudioConfEnded() {
                    logServerEvent(TAG, "onAudioConfEnded");
                    audioConfActive = false;
                }
            });

            meetSession.setVideoConfListener(new MeetSessionSubscription.VideoConfListener() {
                @Override
                public void onVideoConfStarted() {
                    logServerEvent(TAG, "onVideoConfStarted");
                    videoConfActive = true;
                }
            });

            meetSession.setScreenShareListener(new MeetSessionSubscription.ScreenShareListener() {
                @Override
                public void onScreenShareUpdated() {
                    logServerEvent(TAG, "onScreenShareConfUpdated");
                    screenShareActive = true;
                }

                @Override
                public void onScreenShareStarted() {
                    logServerEvent(TAG, "onScreenShareConfStarted");
                    screenShareActive = true;
                }

                @Override
                public void onScreenShareEnded() {
                    logServerEvent(TAG, "onScreenShareConfEnded");
                    screenShareActive = false;
                }

                @Override
                public void onScreenShareRequested() {
                    logServerEvent(TAG, "onScreenSharePaused");
                }

                @Override
                public void onScreenSharing() {
                    logServerEvent(TAG, "onScreenShareResumed");
                }

                @Override
                public void onScreenSharePageCreated(String pageItemId) {
                    // The co-browsing flag at the moment the page is created decides which feature
                    // is reported. For co-browse the page id is kept so the matching switch later
                    // counts as co-browse stopping.
                    if (isCoBrowsingEnabled()) {
                        Log.d(TAG, "onCoBrowseStarted");
                        logServerEvent(TAG, "onCoBrowseStarted pageItemId=" + pageItemId);
                        coBrowsePageId = pageItemId;
                        if (mediaStatusListener != null) {
                            mediaStatusListener.onFeatureStarted(FeatureType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStarted");
                        logServerEvent(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (mediaStatusListener != null) {
                            mediaStatusListener.onFeatureStarted(FeatureType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onScreenSharePageSwitched(String pageItemId) {
                    // A switch to the stored co-browse page ends co-browse and clears the id. Any
                    // other id is reported as screen sharing stopped.
                    if (coBrowsePageId != null && coBrowsePageId.equals(pageItemId)) {
                        Log.d(TAG, "onCoBrowseStopped");
                        logServerEvent(TAG, "onCoBrowseStopped pageItemId=" + pageItemId);
                        coBrowsePageId = null;
                        if (mediaStatusListener != null) {
                            mediaStatusListener.onFeatureStopped(FeatureType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStopped");
                        logServerEvent(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (mediaStatusListener != null) {
                            mediaStatusListener.onFeatureStopped(FeatureType.ScreenShare);
                        }
                    }
                }
            });

            meetSession.setPageSharingListener(new MeetSessionSubscription.PageSharingListener() {
                @Override
                public void onPageSwitched() {
                    // Every switch to a page that is not a desktop-share page fires FilePresenting
                    // started again, not only the first one. isFilePresenting also records that
                    // page for getCurrentPage.
                    if (isFilePresenting()) {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        logServerEvent(TAG, "onPageSharingSwitched fileShareStarted");

                        if (mediaStatusListener != null) {
                            mediaStatusListener.onFeatureStarted(FeatureType.FilePresenting);
                        }
                    } else {
                        logServerEvent(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }

                }

                @Override
                public void onPageSharingStopped() {
                    logServerEvent(TAG, "onPageSharingStopped");
                    if (mediaStatusListener != null) {
                        // The stop event goes out only when no file page is still being presented
                        // after the stop.
                        if (!isFilePresenting()) {
                            mediaStatusListener.onFeatureStopped(FeatureType.FilePresenting);
                        }
                    }
                }

                @Override
                public void onLaserPointMoved(String pageItemId, long elapsedTimeInMillSeconds, long totalTimeInMillSeconds) {

                }

                @Override
                public void onLaserPointCleared(String viewItemId) {

                }

                @Override
                public void onVideoStatusUpdated(String pageItemId, int event, long timestamp) {

                }
            });
        }

        // Runs on every call, whether the subscription is new or reused.
        meetSession.start();
    }

    private void subscribeRosterList() {
        logMeetEvent("subscribeRosterList");
        // The previous roster subscription is dropped before a new id is made, so only one is live
        // at a time.
        cancelRosterRequest();

        Request request = new Request("RETRIEVE_LIST");
        rosterRequestId = UUID.randomUUID().toString();
        request.setRequestId(rosterRequestId);
        request.setObjectId(binderId);
        request.addDataItem("property", "rosters");
        request.setSubscribe(true);

        // onExecute carries the full roster list and onResponse carries single changes. Failed
        // responses are dropped without logging.
        sdk.subscribe(rosterRequestId, new ApiClient.SubscribeListener() {
            public void onExecute(Response response, String requestId) {
                if (response.isSuccess()) {
                    handleRostersResponse(response.getData());
                }
            }

            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    handleRostersUpdated(response.getData());
                }
            }
        });

        sdk.sendSubscribeRequest(request);
    }

    private void cancelRosterRequest() {
        if (rosterRequestId != null) {
            sdk.unsubscribe(rosterRequestId);
            rosterRequestId = null;
        }
    }

    private void cancelPagesRequest() {
        // The id is cleared after unsubscribing, so a second call does nothing.
        if (!StringUtils.isEmpty(pagesRequestId)) {
            sdk.unsubscribe(pagesRequestId);
            pagesRequestId = null;
        }
    }

    private void logMeetEvent(String event) {
        // Uses the same string as TAG, so meet events and other server logs share one tag.
        logServerEvent("LiveSessionInteractorImpl", event);
    }

    /**
     * Decides whether this client uploads meet logs. Logging is on for a host or presenter;
     * otherwise it is on only when the roster index, fixed the first time it is set, is below 50.
     * Once ON has been sent, update returns early, so losing a role later does not turn logging
     * off. For example, an attendee at index 60 sends OFF and logServerEvent then drops events;
     * becoming presenter sends ON, which stays on after the presenter role is lost.
     */
    private class ServerLogPolicy {
        private boolean serverLogOn = false;
        private boolean isPresenterFlag = false;
        private Integer rosterIndex = null;
        /**
         * null means no decision has been sent yet, and in that state isEnabled reports true so
         * early events are still posted.
         */
        private Boolean lastSentState = null;

        boolean isEnabled() {
            return lastSentState == null ? true : lastSentState;
        }

        void setHost(boolean isHost) {
            // Each setter calls update only when its value actually changes.
            if (serverLogOn != isHost) {
                serverLogOn = isHost;

                Log.d(TAG, "ServerLogPolicy, isHost " + isHost);

                update();
            }
        }

        void setPresenter(boolean isPresenter) {
            if (isPresenterFlag != isPresenter) {
                isPresenterFlag = isPresenter;

                Log.d(TAG, "ServerLogPolicy, isPresenter " + isPresenter);

                update();
            }
        }

        void setRosterIndex(int index) {
            // Only the first index is kept; later calls with other counts are ignored.
            if (rosterIndex == null) {
                rosterIndex = index;

                Log.d(TAG, "ServerLogPolicy, roster index is " + index + ", " + "max index is " + 50);

                update();
            }
        }

        void update() {
            if (lastSentState != null && lastSentState) {
                return;
            }

            if (serverLogOn || isPresenterFlag) {
                applyServerLogSetting(true);
            } else {
                if (rosterIndex != null) {
                    int idx = rosterIndex;
                    // Example: index 49 sends ON and index 50 sends OFF.
                    applyServerLogSetting(idx < 50);
                }
            }
        }

        private void applyServerLogSetting(boolean state) {
            // A request goes out only when the state differs from the last one sent. lastSentState
            // is recorded right away, whatever the server answers, and the response is only
            // logged. is_stop carries the opposite of state.
            if (lastSentState == null || lastSentState != state) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (state ? "ON" : "OFF"));
                Request request = new Request("RESET_MEET_LOG_SEND_STATUS");
                request.setRequestId(UUID.randomUUID().toString());
                request.addDataItem("meet_key", meetKey);
                request.addDataItem("is_stop", !state);

                Log.d(TAG, "ServerLogPolicy, request={}", request);

                sdk.sendRequest(request, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response, String id) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            lastSentState = state;
        }
    }

    @Override
    public synchronized void logServerEvent(final String tag, final String event) {
        // Events logged before a meet binder exists are dropped, as are events while the policy
        // has logging off.
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }

        if (!serverLogPolicy.isEnabled()) {
            return;
        }

        // Calls from the main thread post at once. Calls from other threads are queued on the
        // handler, so posting happens on the looper that handler belongs to.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            postServerLog(tag, event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postServerLog(tag, event);
                }
            });
        }
    }

    private void postServerLog(final String tag, final String event) {
        Request request = new Request("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        // The payload is a one-entry array holding the platform and the formatted message. If
        // building the entry fails, the array is sent without it.
        JSONArray array = new JSONArray();
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("platform", "Android");
            jobj.put("message", new ServerLogMessage(tag, event).toString());
            array.put(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addDataItem("log", array);

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void joinMeet(String sessionId, String myRoster, String myRosterEmail, String password, final ResultCallback<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + sessionId);
        Request req = new Request("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        // Only non-empty fields are added. The request is not sent here: the meet is first looked
        // up by key, and MeetQueryCallback decides when joinMeetRequest sends it.
        if (!TextUtils.isEmpty(sessionId)) {
            req.addDataItem("meet_key", sessionId);
        }
        if (!TextUtils.isEmpty(myRoster)) {
            req.addDataItem("my_roster_name", myRoster);
        }
        if (!TextUtils.isEmpty(myRosterEmail)) {
            req.addDataItem("my_roster_email", myRosterEmail);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("password", password);
        }

        // queryMeet2 returns at once on an empty meet key, so an empty sessionId means no join is
        // sent and the callback is never called.
        queryMeet2(sessionId, new MeetQueryCallback(this, req, callback));
    }

    public void joinMeetRequest(Request req, final ResultCallback<String> cb) {
        // the request may carry the meet password, so it is not written to the log
        Log.d(TAG, "joinMeetRequest()");
        // Called by MeetQueryCallback and LoadMeetCallback once any auto_recording item has been
        // added. On success it behaves like startMeet: the callback gets the meet key first, then
        // the session subscriptions start.
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (response.isSuccess()) {
                    // As in startMeet, a completed failure goes to onError and any other
                    // non-success response is treated as pending.
                    ResponseData data = response.getData();
                    if (cb != null) {
                        cb.onCompleted(data.getString("meet_key"));
                    }
                    // binderId and meetKey are set only here, after the callback has already run.
                    parseAndSubscribeSession(data);
                } else if (response.isCompleted()) {
                    int errCode = response.getErrorCode();
                    String errMsg = response.getErrorDescription();
                    Log.e(TAG, "joinMeet OnResponse = " + errCode + " desc=" + errMsg);
                    // Called with no null check on the callback.
                    cb.onError(errCode, errMsg);
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    private void queryMeet2(String meetId, final ResultCallback<UserBinder> callback) {
        // An empty meet id returns without calling the callback.
        if (StringUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        Request req = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("meet_key", meetId);
        // query_local is always sent as true. A success with no data passes a null UserBinder,
        // which MeetQueryCallback treats as a plain join.
        req.addDataItem("query_local", Boolean.TRUE);

        Log.d(TAG, "queryMeet(), req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    UserBinder binder = null;
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        String binderId = responseData.getString("id");

                        binder = new UserBinder();
                        binder.setId(binderId);
                        binder.setObjectId(sdk.getUserObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void switchToPage(final String pageId, final ResultCallback<Void> callback) {
        logMeetEvent("switchToPage pageId=" + pageId);
        Request request = new Request("SWITCH_PAGE");
        request.setObjectId(binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("page_id", pageId);

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            public void onResponse(Response response, String id) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageId + " failed");
                    logMeetEvent("switchToPage failed pageId=" + pageId + " error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void reclaimHost(final ResultCallback<Boolean> callback) {
        logMeetEvent("reclaimHost ");
        Request req = new Request("RECLAIM_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            public void onResponse(Response res, String id) {
                if (res.isSuccess()) {
                    // The callback must be non-null because it is called with no check.
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + res.getErrorDescription());
                    logMeetEvent("reclaimHost failed with error=" + res.getErrorDescription());
                    callback.onError(res.getErrorCode(), res.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteFiles2(List<BinderFile> files, final ResultCallback<Void> callback) {
        // A null or empty list returns without calling the callback.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        logServerEvent(TAG, "deleteFiles files=" + files);
        Request req = new Request("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The request is marked local when the SDK reports the binder as a local object.
        if (sdk.isLocalObject(binderId)) {
            req.setLocal(true);
        }

        // Only file ids are sent. This method does not change files; the local model changes when
        // the pages subscription delivers the DELETE.
        List<String> idList = new ArrayList<>();
        for (BinderFile file : files) {
            idList.add(file.getId());
        }
        req.addDataItem("files", idList);

        Log.d(TAG, "deleteFiles(), req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logServerEvent(TAG, "deleteFiles with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setSaveFilesListener(SaveFilesListener listener) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", listener);
        // Setting a listener changes how a later session end is handled. See onSessionEnded in
        // subscribeSessionEvents.
        this.saveFilesListener = listener;
    }

    @Override
    public void notifySaveFilesResult(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        // Nothing happens unless a save listener is set and a session end has already created the
        // handler.
        if (saveFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }
        if (saveFilesHandler != null) {
            saveFilesHandler.handle(result);
        }
    }

    @Override
    public boolean isMeetEndPassively() {
        // True from a session end that went through the save listener until cleanup clears the
        // handler.
        boolean ret = saveFilesListener != null && saveFilesHandler != null;
        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    @Override
    public void setVideoStatus2(String pageId, int status, long expireTime, final ResultCallback<Void> callback) {
        // The call is logged before the page id is checked, and an empty or null id then returns
        // without calling the callback.
        logServerEvent(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);

        if (pageId == null || pageId.isEmpty()) {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
            return;
        }

        Request req = new Request("VIDEO_UPDATE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("page_id", pageId);
        req.addDataItem("state", status);
        // expireTime goes out under the timestamp key, unchanged.
        req.addDataItem("timestamp", expireTime);

        Log.d(TAG, "setVideoStatus(), req=" + req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logServerEvent(TAG, "setVideoStatus with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void stopPageSharing(final ResultCallback<Void> callback) {
        logMeetEvent("stopPageSharing mSdk=" + sdk);
        // With no SDK the callback completes at once, as if sharing had stopped.
        if (sdk == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }

            return;
        }

        Request request = new Request("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            public void onResponse(Response res, String id) {
                if (res.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMeetEvent("stopPageSharing failed with error=" + res.getErrorDescription() + " errorCode=" + res.getErrorCode());
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorDescription());
                    }
                }

            }
        });
    }

    @Override
    public void updateParticipant(final RosterParticipant roster, final ResultCallback<Void> callback) {
        // Despite its name, this asks the server to remove the given roster from the meet. A null
        // roster returns without calling the callback.
        if (roster == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }

        Request req = new Request("REMOVE_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("roster_id", roster.getId());

        Log.d(TAG, "expelUser: req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void lockMeet(final ResultCallback<Void> callback) {
        // lockMeet and unlockMeet send only the binder id; isMeetLocked reads the resulting state
        // from the binder record.
        Request req = new Request("MEET_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        Log.d(TAG, "lockMeet: req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void unlockMeet(final ResultCallback<Void> callback) {
        Request req = new Request("MEET_UNLOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        Log.d(TAG, "unlockMeet: req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String request_id) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Acts only on events of type 506 while this user is presenter. The event data must be a
        // Long, which is unboxed here, and arg carries the status. The status is pushed for the
        // current sharing page, and nothing is sent when there is none.
        if (event.getType() == 506 && isPresenter2()) {
            long expired_time = (Long) event.getData();
            int status = event.arg;

            EntityBase pageData = getSharingPage();
            if (pageData != null) {
                setVideoStatus2(pageData.getId(), status, expired_time, null);
            }
        }
    }

    private void notifyFileConvertFailed(BinderFile file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            // The file's convert status is set to 40. Listeners are told to reload even when file
            // is null.
            file.setConvertStatus(40);
        }
        for (PageListener listener : pageListeners) {
            listener.onPageListChanged();
        }
    }
}
