/*
 * A single shared instance subscribes to the current user's audit log through one long-lived
 * request. Each successful pushed response that carries an audit_log block becomes a LogEvent,
 * holding the action id, board id, feed id and every non-empty string in extra_info, and is handed
 * to the one registered listener. start subscribes only while no subscription id is held, so
 * repeated calls send one request. cleanup unsubscribes and clears the id, so start can subscribe
 * again afterwards.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class AuditLogEventTracker implements EventTracker {
    final private static String TAG = "AuditLogEventTracker";

    /**
     * The client is read once, when the single instance is built.
     */
    private ApiClient sdk = SessionManager.getApiClient();
    /**
     * Null or empty means not subscribed; the same value is the request id for both the subscribe
     * and the unsubscribe requests.
     */
    private String subscriptionId;

    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private EventListener2 listener;

    public static EventTracker getInstance() {
        return Holder.instance;
    }

    /**
     * Instance is created once, the first time getInstance touches Holder.
     */
    private static class Holder {
        public static final EventTracker instance = new AuditLogEventTracker();
    }

    private void handleAuditLogResponse(Response response) {
        // Non-success responses, and responses without data or audit_log, are dropped without
        // logging.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data =  response.getData();
            if (data != null) {
                ResponseData auditLog = data.getData("audit_log");
                if (auditLog != null) {
                    Map<String, String> attrs = new HashMap<>();
                    int actionId = auditLog.getInt("action_id");
                    String boardId = auditLog.getString("board_id");
                    long feedId = auditLog.getLong("feed_id");
                    ResponseData extraInfo = auditLog.getData("extra_info");
                    if (extraInfo != null) {
                        List<String> keys = extraInfo.getKeys();
                        if (keys != null) {
                            for (String key : keys) {
                                String value = extraInfo.getString(key);
                                // Null or empty values are skipped, so a key whose value is ""
                                // never reaches the attributes map.
                                if (!StringUtils.isEmpty(value)) {
                                    attrs.put(key, value);
                                }
                            }
                        }
                    }
                    LogEvent event = new LogEvent();
                    event.code = actionId;
                    event.boardId = boardId;
                    event.feedId = feedId;
                    event.attributes = attrs;
                    // Events that arrive before a listener is set are lost, not queued.
                    if (listener != null) {
                        listener.onLogEvent(event);
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        if (StringUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            Request request = new Request("SUBSCRIBE_USER_AUDIT_LOG");
            request.setRequestId(subscriptionId);
            request.setObjectId(sdk.getUserId());
            // Intermediate results through onExecute are ignored; only onResponse produces events.
            sdk.addSubscribeListener(subscriptionId, new ApiClient.SubscribeListener() {
                @Override
                public void onExecute(Response resp, String requestId) {

                }

                @Override
                public void onResponse(Response resp, String requestId) {
                    handleAuditLogResponse(resp);
                }
            });
            Log.i(TAG, "subscribe: req={}", request);
            sdk.sendLongRequest(request);
        }
    }

    @Override
    public void addListener(EventListener2 l) {
        this.listener = l;
    }

    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");
            Request request = new Request("UNSUBSCRIBE_USER_AUDIT_LOG");
            request.setRequestId(subscriptionId);
            request.setObjectId(sdk.getUserId());
            // No callback is passed, so the outcome of the unsubscribe request is not observed
            // here.
            sdk.sendRequest(request, null);
            sdk.removeSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }
}
