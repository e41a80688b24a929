/*
 * Keeps one UserCallLog object per call log id in callLogMap, filling it from list responses and
 * from pushed subscription updates, and sends create and update requests through the ApiClient
 * taken from SessionManager. attach sets the user and listener that the subscription path and the
 * update methods rely on. getCallLogs replaces any earlier subscription: its first response goes
 * to the caller's callback, and later pushes reach the listener as created, updated and deleted
 * lists. cleanup drops the subscription, clears the map and the listener.
 */
package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallLogInteractorImpl implements CallLogInteractor {
    private static final String TAG = CallLogInteractorImpl.class.getSimpleName();

    private final ApiClient apiClient;
    private User2 currentUser;
    private CallLogListener listener;

    /**
     * Cache of call logs by id, so repeated list responses and pushes hand out the same
     * UserCallLog instance for an id; every access in this class is inside
     * synchronized(callLogMap).
     */
    private final Map<String, UserCallLog> callLogMap = new HashMap<>();

    /**
     * Request id of the live subscription, used to unregister its listener; null when there is
     * none.
     */
    private String subscribeRequestId;

    public CallLogInteractorImpl() {
        this.apiClient = SessionManager.getApiClient();
    }

    /**
     * Logs and returns false when attach has not supplied a user; callers then return without
     * calling their callback.
     */
    private boolean checkUserValid() {
        if (currentUser == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    /**
     * On success, turns each entry of the "call_logs" list into its cached UserCallLog, creating
     * and caching unknown ids, and keeps the server's order; an id listed twice gives the same
     * object twice. The callback gets null when data or the list is absent, an empty list when the
     * list is empty, and onError on a non-success status. A null response is only logged, so the
     * callback is never called.
     */
    private void handleCallLogsResponse(Response response, ResultCallback<List<UserCallLog>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<UserCallLog> callLogs = null;
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> callLogsResponse = data.getList("call_logs");
                if (callLogsResponse != null) {
                    callLogs = new ArrayList<>();
                    synchronized (callLogMap) {
                        for (ResponseData callLogResponse : callLogsResponse) {
                            String callLogId = callLogResponse.getString("id");
                            UserCallLog callLog = callLogMap.get(callLogId);
                            if (callLog == null) {
                                callLog = new UserCallLog();
                                callLog.setId(callLogId);
                                // The owner id comes from SessionManager's current user, not from
                                // the attached currentUser field.
                                callLog.setObjectId(SessionManager.getInstance().getCurrentUser().getObjectId());
                                callLogMap.put(callLogId, callLog);
                            }
                            callLogs.add(callLog);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(callLogs);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies pushed changes to the cache: ADD creates or reuses the entry, UPDATE reports only
     * ids already cached, DELETE removes and reports only cached ids, and any other operation is
     * ignored. For example, entries ADD a (new), UPDATE b (not cached), DELETE c (cached) yield
     * onUserCallLogsCreated([a]) and onUserCallLogsDeleted([c]), with no update call.
     */
    private void handleCallLogsUpdate2(Response response) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsUpdate(), no response content!");
            return;
        }

        // Without an attached user the whole push is dropped, deletes included, so the cache is
        // left unchanged.
        if (!checkUserValid()) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<UserCallLog> added = null;
            List<UserCallLog> updated = null;
            List<UserCallLog> deleted = null;

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> callLogsResponse = data.getList("call_logs");
                UserCallLog callLog;
                if (callLogsResponse != null) {
                    synchronized (callLogMap) {
                        for (ResponseData callLogResponse : callLogsResponse) {
                            String callLogId = callLogResponse.getString("id");
                            String operation = callLogResponse.getString("operation");
                            if ("ADD".equals(operation)) {
                                callLog = callLogMap.get(callLogId);
                                if (callLog == null) {
                                    callLog = new UserCallLog();
                                    callLog.setId(callLogId);
                                    callLog.setObjectId(currentUser.getObjectId());
                                    callLogMap.put(callLogId, callLog);
                                }
                                if (added == null) {
                                    added = new ArrayList<>();
                                }
                                added.add(callLog);
                            } else if ("UPDATE".equals(operation)) {
                                callLog = callLogMap.get(callLogId);
                                if (callLog != null) {
                                    if (updated == null) {
                                        updated = new ArrayList<>();
                                    }
                                    updated.add(callLog);
                                }
                            } else if ("DELETE".equals(operation)) {
                                callLog = callLogMap.remove(callLogId);
                                if (callLog != null) {
                                    if (deleted == null) {
                                        deleted = new ArrayList<>();
                                    }
                                    deleted.add(callLog);
                                }
                            }
                        }
                    }
                }
            }

            // Listener calls happen after the synchronized block, in the order created, updated,
            // deleted, and only for non-empty lists; a non-success push is ignored silently.
            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onUserCallLogsCreated(added);
                }
                if (updated != null && !updated.isEmpty()) {
                    listener.onUserCallLogsUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    listener.onUserCallLogsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Only removes the local listener and sends nothing to the server; doing nothing when no
     * subscription is recorded.
     */
    private void unsubscribeCallLogs() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            apiClient.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Must be called with a non-null user before getCallLogs, setCallLogStatus or updateCallLog,
     * or they return without doing anything.
     */
    @Override
    public void attach(User2 user, CallLogListener listener) {
        currentUser = user;
        this.listener = listener;
    }

    /**
     * The attached user stays set, so getCallLogs can subscribe again after this.
     */
    @Override
    public void cleanup() {
        unsubscribeCallLogs();
        synchronized (callLogMap) {
            callLogMap.clear();
        }
        listener = null;
    }

    @Override
    public void getCallLogs(final ResultCallback<List<UserCallLog>> callback) {
        if (!checkUserValid()) {
            return;
        }

        // Removing the previous listener first keeps a single subscription, so pushes are not
        // handled twice.
        unsubscribeCallLogs();

        Request request = new Request("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is in place when the first
        // response comes back.
        apiClient.registerSubscribeListener(subscribeRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String requestId) {
                handleCallLogsResponse(response, callback);
            }

            // Routes this callback to the initial-response handler.
            public void onExecute(Response response, String requestId) {
                onSubscribeResponse(response, requestId);
            }

            @Override
            public void onSubscribeUpdate(Response response, String requestId) {
                handleCallLogsUpdate2(response);
            }

            // Routes this callback to the push handler.
            public void onResponse(Response response, String requestId) {
                onSubscribeUpdate(response, requestId);
            }
        });
        request.setRequestId(subscribeRequestId);
        request.setUserId(currentUser.getObjectId());
        request.setSubscribe(true);
        request.putParam("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", request);

        apiClient.sendSubscribeRequest(request);
    }

    @Override
    public void getAllCallLogs(final ResultCallback<List<UserCallLog>> callback) {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(currentUser.getObjectId());
        request.putParam("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", request);

        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    @Override
    public void createCallLog(CallLogQuery param, final ResultCallback<UserCallLog> callback) {
        if (param == null) {
            Log.w(TAG, "createCallLog: <param> cannot be null!");
            return;
        }
        Request request = new Request("USER_CREATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(currentUser.getObjectId());
        request.putParam("call_type", param.offset);
        request.putParam("call_status", param.total);
        request.putParam("call_client_type", param.limit);
        if (!StringUtils.isEmpty(param.title)) {
            request.putParam("board_id", param.title);
        }
        if (!StringUtils.isEmpty(param.subtitle)) {
            request.putParam("session_key", param.subtitle);
        }
        if (!StringUtils.isEmpty(param.key)) {
            request.putParam("peer_user_id", param.key);
        }
        request.putParam("peer_client_type", param.type);
        if (!StringUtils.isEmpty(param.value)) {
            request.putParam("peer_sip_address", param.value);
        }
        Log.i(TAG, "createCallLog: req={}", request);

        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(final Response response, String requestID) {
                if (response == null) {
                    Log.w(TAG, "onResponse: no response content!");
                    return;
                }

                if (Response.ResponseStatus.SUCCESS == response.getStatus()) {
                    UserCallLog callLog = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String callLogId = data.getString("call_log_id");
                        // The returned log is not put into callLogMap; if an ADD push for the same
                        // id arrives later, handleCallLogsUpdate2 caches a separate object.
                        callLog = new UserCallLog();
                        callLog.setObjectId(currentUser.getObjectId());
                        callLog.setId(callLogId);
                    }
                    if (callback != null) {
                        callback.onCompleted(callLog);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setCallLogStatus(UserCallLog callLog, int callStatus, final ResultCallback<Void> callback) {
        if (callLog == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        Request request = new Request("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setEntityId(callLog.getId());
        request.setUserId(currentUser.getObjectId());
        request.putParam("call_status", callStatus);
        request.putParam("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);

        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                Log.i(TAG, "updateCallLog: response={}", response);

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

    @Override
    public void updateCallLog(UserCallLog callLog, int callStatus, String sessionKey, String boardId, final ResultCallback<Void> callback) {
        if (callLog == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        Request request = new Request("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setEntityId(callLog.getId());
        request.setUserId(currentUser.getObjectId());
        request.putParam("call_status", callStatus);
        if (!StringUtils.isEmpty(boardId)) {
            request.putParam("board_id", boardId);
        }
        if (!StringUtils.isEmpty(sessionKey)) {
            request.putParam("session_key", sessionKey);
        }

        request.putParam("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);

        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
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
}
