/*
 * Sends meet-related requests through the session's API client and keeps a cache of meets keyed by
 * id, filled by list, update and retrieve responses. A subscription registers a listener under a
 * fresh request id before sending RETRIEVE_LIST. After that, the list reply goes to the caller's
 * callback, and pushed ADD, UPDATE and DELETE entries go to the one item listener set by
 * setListener. Each item operation is best read by the request type it sends; for instance,
 * deleteItem sends ACCEPT_BOARD and completeItem sends DECLINE_BOARD. cleanup removes every
 * subscribe listener this instance registered but leaves the meet cache in place.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MeetInteractorImpl implements BoardItemInteractor {
    private static final String TAG = MeetInteractorImpl.class.getSimpleName();

    /**
     * Meets cached by id. The same UserBinder objects go out to callbacks and the listener, so
     * they are shared. Entries are removed only by a DELETE update; list and retrieve replies
     * overwrite entries that have the same id.
     */
    private Map<String, UserBinder> meetsById = new HashMap<String, UserBinder>();
    /**
     * The single item listener, replaced by setListener. Update handling reads it only when events
     * fire, so while it is null the events are dropped but the cache still changes.
     */
    private BoardItemInteractor.ItemListener listener;
    /**
     * Request ids of the subscribe listeners registered by subscribeMeets2, kept so cleanup can
     * remove each one.
     */
    private List<String> subscriptionIds = new ArrayList<String>();
    /**
     * Fetched once from SessionManager when the instance is built, then used for every request and
     * subscription.
     */
    private ApiClient client = SessionManager.getApiClient();

    public MeetInteractorImpl() {
    }

    /**
     * Opens a subscription on the user's meets. The check throws only when startTime exceeds
     * endTime, and the range is sent only when both times are positive. So (0, 0) passes and sends
     * no range, (0, 500) passes but also sends no range, and (100, 50) throws before anything is
     * recorded or registered.
     */
    public void subscribeMeets2(
            final long startTime,
            final long endTime,
            final ResultCallback<Collection<UserBinder>> callback) {
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // A fresh id per call ties the recorded subscription, the registered listener and the
        // request together. Recording it first lets cleanup find it later.
        String clientReqId = UUID.randomUUID().toString();
        subscriptionIds.add(clientReqId);

        // The listener is registered under the id before the request is sent. The reply to the
        // request goes to handleMeetListResponse with the caller's callback, and pushed updates go
        // to handleMeetsUpdate.
        client.addSubscribeListener(clientReqId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String clientReqId) {
                handleMeetListResponse(response, callback);
            }

            // onExecute and onResponse carry no @Override and just forward to the two overridden
            // methods, so either entry name leads to the same handling.
            public void onExecute(Response response, String clientReqId) {
                onSubscribeResponse(response, clientReqId);
            }

            @Override
            public void onSubscribeUpdate(Response update, String clientReqId) {
                handleMeetsUpdate(update);
            }

            public void onResponse(Response update, String clientReqId) {
                onSubscribeUpdate(update, clientReqId);
            }
        });

        // RETRIEVE_LIST with setSubscribe(true) on the user's object, asking for the meets
        // property. The range goes as arguments here, whereas retrieveItems puts it in data items.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(clientReqId);
        request.setSubscribe(true);
        request.setObjectId(client.getUserObjectId());
        request.addDataItem("property", "meets");
        if (startTime > 0 && endTime > 0) {
            request.addArgument("from_timestamp", startTime);
            request.addArgument("to_timestamp", endTime);
        }

        Log.d(TAG, "subscribeMeets(), request={}", request);
        client.sendSubscribeRequest(request);
    }

    /**
     * Fills the cache from a list reply, replacing entries that have the same id with fresh
     * UserBinder objects. It then hands the callback meetsById.values(), which is a view of the
     * whole map, so it also holds meets from earlier replies and reflects later changes to the
     * map.
     */
    private void handleMeetListResponse(Response response, ResultCallback<Collection<UserBinder>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<ResponseData> list = data.getList("meets");
            if (list != null) {
                for (ResponseData meetData : list) {
                    String meetId = meetData.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setObjectId(client.getUserObjectId());
                    meetsById.put(meetId, meet);
                }
            }
            if (callback != null) {
                callback.onCompleted(meetsById.values());
            }
        } else {
            // On failure the error code is always 0 and the message is the response's toString.
            // The other handlers here pass the response's own error code and message instead.
            if (callback != null) {
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Applies pushed changes. ADD reuses or creates a meet and caches it. UPDATE reuses the cached
     * meet or builds an uncached placeholder, then calls resetCache on it. DELETE removes the meet
     * from the cache or builds a placeholder, and any other operation value is skipped. For
     * example, [ADD a, UPDATE b, DELETE a] on an empty cache caches a and then removes it, never
     * caches b, and tells the listener added [a], changed [b], removed [a], with the same object a
     * in both lists.
     */
    private void handleMeetsUpdate(Response update) {
        Log.d(TAG, "handleMeetsUpdate response = {}", update);
        if (update.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = update.getData();
            List<ResponseData> list = data.getList("meets");
            if (list != null) {
                // Lists are created on first use, so a kind with no entries stays null and its
                // event is skipped.
                List<UserBinder> addL = null;
                List<UserBinder> delL = null;
                List<UserBinder> updateL = null;
                for (ResponseData meetData : list) {
                    String id = meetData.getString("id");
                    String operation = meetData.getString("operation");

                    if ("ADD".equals(operation)) {
                        UserBinder meet = meetsById.get(id);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(client.getUserObjectId());
                            meetsById.put(id, meet);
                        }

                        if (addL == null) {
                            addL = new ArrayList<UserBinder>();
                        }
                        addL.add(meet);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder meet = meetsById.get(id);
                        // An id missing from the cache still produces an UPDATE event, using a
                        // placeholder that is not put into the cache.
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(client.getUserObjectId());
                        }

                        if (updateL == null) {
                            updateL = new ArrayList<UserBinder>();
                        }
                        meet.resetCache();
                        updateL.add(meet);
                    } else if ("DELETE".equals(operation)) {
                        // remove returns the cached object, so the listener sees the same instance
                        // that callers already hold; a placeholder stands in when the id was never
                        // cached.
                        UserBinder meet = meetsById.remove(id);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(client.getUserObjectId());
                        }
                        if (delL == null) {
                            delL = new ArrayList<UserBinder>();
                        }
                        delL.add(meet);
                    }
                }
                // Events fire only after the whole list is processed, in the fixed order added,
                // changed, removed, and only for lists that have entries.
                if (listener != null){
                    if(addL != null && !addL.isEmpty()){
                        listener.onItemsAdded3(addL);
                    }

                    if(updateL != null && !updateL.isEmpty()){
                        listener.onItemsChanged(updateL);
                    }

                    if(delL != null && !delL.isEmpty()){
                        listener.onItemsRemoved2(delL);
                    }
                }
            }
        }
    }

    /**
     * Removes every subscribe listener recorded by subscribeMeets2 and then empties the record, so
     * a second call does nothing. meetsById is left untouched.
     */
    private void unsubscribeAll() {
        if (subscriptionIds != null) {
            for (String clientReqId : subscriptionIds) {
                client.removeSubscribeListener(clientReqId);
            }
            subscriptionIds.clear();
        }
    }

    /**
     * Sends one request of the given type addressed to the binder's board. The board id goes both
     * as object id and as the "id" data item. It throws when StringUtils.isEmpty(type) holds, before any request
     * is built.
     */
    private <T> void sendRequest2(final UserBinder binder, final String type, ApiClient.ResponseCallback callback) {
        Log.d(TAG, "sendRequest(), type={}", type);
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }
        // Each call gets a new UUID as its request id. Unlike subscribeMeets2, nothing is recorded
        // in subscriptionIds, and the reply is handled by the given callback.
        String clientReqId = UUID.randomUUID().toString();
        Request request = new Request(type);
        request.setRequestId(clientReqId);
        request.setObjectId(binder.getBoardId());
        request.addDataItem("id", binder.getBoardId());
        Log.d(TAG, "sendRequest(), request={}", request);
        client.sendRequest(request, callback);
    }

    /**
     * Builds SCHEDULE_MEET. It throws when StringUtils.isEmpty(topic) holds or either time is exactly 0. A
     * negative time passes that check but is then left out by the > 0 guards below. is_flexible is
     * always true, and auto_recording is sent as "1" or "0".
     */
    private void sendScheduleMeetRequest2(String topic, long startTime, long endTime, String timezone, String originalBoardId, String agenda, boolean autoRecording, String rrule, ApiClient.ResponseCallback callback) {
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        Request request = new Request("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("topic", topic);
        // timezone is added as given with no empty check, while the update request skips an empty
        // one.
        request.addDataItem("timezone", timezone);
        // original_board_id and agenda are always present, sent as "" when StringUtils.isEmpty holds for them.
        request.addDataItem("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        request.addDataItem("is_flexible", true);

        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }

        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }

        request.addDataItem("auto_recording", autoRecording ? "1" : "0");
        // if rrule exist
        if (!StringUtils.isEmpty(rrule))
            request.addDataItem("rrule", rrule);
        Log.d(TAG, "sendScheduleMeetRequest(), request={}", request);
        client.sendRequest(request, callback);
    }

    /**
     * Builds UPDATE_MEET with only the given or changed fields. topic and timezone are sent when
     * StringUtils.isEmpty does not hold, and times when positive. rrule and exdate are sent when StringUtils.equals does not
     * hold against the binder's current values. agenda and original_board_id are always sent.
     */
    private void sendUpdateMeetRequest2(
            UserBinder binder, String originalBoardId, String topic,
            long startTime, long endTime, String timezone, String agenda,
            boolean autoRecording, String rrule, String exdate,
            ApiClient.ResponseCallback callback) {

        Request request = new Request("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBoardId());

        // The board-loaded flag is set only when the client reports this board as loaded.
        if (client.isBoardLoaded(binder.getBoardId())) {
            request.setBoardLoaded(true);
        }

        request.addDataItem("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        if (!StringUtils.isEmpty(topic)) {
            request.addDataItem("topic", topic);
        }

        if (!StringUtils.isEmpty(timezone)) {
            request.addDataItem("timezone", timezone);
        }

        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);

        // Only a positive time is sent, and nothing here checks startTime against endTime.
        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }

        // StringUtils.equals treats two nulls as equal, so a null rrule on both sides sends
        // nothing. A binder rrule paired with a null argument adds rrule with a null value.
        if (!StringUtils.equals(binder.getRrule(), rrule)) {
            request.addDataItem("rrule", rrule);
        }

        if (!StringUtils.equals(binder.getExdate(), exdate)) {
            request.addDataItem("exdate", exdate);
        }

        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }

        // auto_recording is left out only when the group starts with recording and autoRecording
        // is false. Group flag true with false omits it, group flag false with false sends "0",
        // and autoRecording true always sends "1".
        if (!CoreSdk.getInstance().getGroupManager().getGroup().isStartWithRecording()
                || autoRecording) {
            request.addDataItem("auto_recording", autoRecording ? "1" : "0");
        }

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", request);
        client.sendRequest(request, callback);
    }

    /**
     * Sends MEET_INVITE on the binder's board, adding each of the five invitee lists whatever its
     * contents. On success the callback gets null.
     */
    @Override
    public void inviteUsers(UserBinder binder, String msg, InviteesVO invitees, final ResultCallback<Void> callback) {
        Request request = new Request("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBoardId());

        if (client.isBoardLoaded(binder.getBoardId())) {
            request.setBoardLoaded(true);
        }

        List<String> userEmails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();
        List<String> phoneNumbers = invitees.getPhoneNumbers();
        List<String> uniqueIds = invitees.getUniqueIds();

        request.addDataItem("emails", userEmails);
        request.addDataItem("user_ids", userIds);
        request.addDataItem("team_ids", teamIds);
        request.addDataItem("phone_nums", phoneNumbers);
        request.addDataItem("unique_ids", uniqueIds);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Keeps one listener: a later call replaces the earlier one, and null stops update events from
     * being delivered.
     */
    @Override
    public void setListener(BoardItemInteractor.ItemListener listener) {
        this.listener = listener;
    }

    /**
     * One-shot load through USER_LOAD_DURATION_MEETINGS. The range goes as data items only when
     * both times are positive, and its order is not checked. Every returned meet is also put into
     * meetsById, but the callback gets only this reply's list, unlike the subscription reply,
     * which returns the whole cache.
     */
    @Override
    public void retrieveItems(final long startTime, final long endTime, final ResultCallback<Collection<UserBinder>> callback) {
        Request request = new Request("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserObjectId());

        if (startTime > 0 && endTime > 0) {
            request.addDataItem("from_timestamp", startTime);
            request.addDataItem("to_timestamp", endTime);
        }

        Log.d(TAG, "retrieveMeetList(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    List<UserBinder> list = new ArrayList<UserBinder>();
                    ResponseData data = response.getData();
                    List<ResponseData> meetDataList = data.getList("meets");
                    if (meetDataList != null) {
                        for (ResponseData meetData : meetDataList) {
                            String meetId = meetData.getString("id");
                            UserBinder meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(client.getUserObjectId());
                            list.add(meet);
                            meetsById.put(meetId, meet);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(list);
                    }
                } else {
                    if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Only subscriptions are released; the listener and cache stay, and subscribeMeets2 can still
     * be called afterwards.
     */
    @Override
    public void cleanup() {
        unsubscribeAll();
    }

    /**
     * Sends UPDATE_MEET built by sendUpdateMeetRequest2 for the given binder. On success the
     * callback gets that same binder object, not one read from the reply.
     */
    @Override
    public void createItem(UserBinder binder, String originalBoardId, String topic, long startTime, long endTime, String timezone, String agenda, boolean autoRecording, String rrule, String exdate, final ResultCallback<UserBinder> callback) {
        sendUpdateMeetRequest2(binder, originalBoardId, topic, startTime, endTime, timezone, agenda, autoRecording, rrule, exdate, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                Log.d(TAG, "updateMeet(), response={}", response);
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends ACCEPT_BOARD on the binder's board through sendRequest2. The callback gets null on
     * success, and the meet cache is not touched here.
     */
    @Override
    public void deleteItem(UserBinder binder, final ResultCallback<UserBinder> callback) {
        Log.d(TAG, "acceptMeet()");
        sendRequest2(binder, "ACCEPT_BOARD", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                Log.d(TAG, "acceptBinder(), response={}", response);
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delegates to createItem with a null originalBoardId, which sendUpdateMeetRequest2 turns into
     * an empty original_board_id item.
     */
    @Override
    public void updateItem(UserBinder binder, String topic, long startTime, long endTime, String timezone, String agenda, boolean autoRecording, String rrule, String exdate, ResultCallback<UserBinder> callback) {
        createItem(binder, null, topic, startTime, endTime, timezone, agenda, autoRecording, rrule, exdate, callback);
    }

    /**
     * Sends DECLINE_BOARD on the binder's board through sendRequest2, with the same handling as
     * deleteItem: null on success, and the reply's error code and message on failure.
     */
    @Override
    public void completeItem(UserBinder binder, final ResultCallback<UserBinder> callback) {
        Log.d(TAG, "declineMeet()");
        sendRequest2(binder, "DECLINE_BOARD", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                Log.d(TAG, "declineBinder(), response={}", response);
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends DELETE_USERBOARD addressed by the binder's object id, with the binder's own id as
     * userboard_id rather than the board id that sendRequest2 uses. On success the callback gets
     * the binder back, and meetsById keeps its entry.
     */
    @Override
    public void reopenItem(final UserBinder binder, final ResultCallback<UserBinder> callback) {
        Request request = new Request("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("userboard_id", binder.getId());
        Log.d(TAG, "deleteMeet(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Wraps the new meet's id from the reply in a fresh UserBinder under the current user's object
     * id. It is handed to the callback but not added to meetsById.
     */
    private void handleScheduleResponse(Response response, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", response);
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            String id = data.getString("id");
            UserBinder item = new UserBinder();
            item.setId(id);
            item.setObjectId(client.getUserObjectId());
            if (callback != null) {
                callback.onCompleted(item);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Schedules through sendScheduleMeetRequest2, whose argument checks throw synchronously,
     * before any request is sent or the callback is called.
     */
    @Override
    public void createItemWithId(String topic, long startTime, long endTime, String timezone, String originalBoardId, String agenda, boolean autoRecording, String rrule, final ResultCallback<UserBinder> callback) {
        sendScheduleMeetRequest2(topic, startTime, endTime, timezone, originalBoardId, agenda, autoRecording, rrule, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String clientReqId) {
                handleScheduleResponse(response, callback);
            }
        });
    }

    /**
     * Subscribes with (0, 0), which passes the order check and carries no time range. Each call
     * adds one more subscription id to the list that cleanup removes.
     */
    @Override
    public void retrieveAllItems(ResultCallback<Collection<UserBinder>> callback) {
        subscribeMeets2( 0,0,callback);
    }
}
