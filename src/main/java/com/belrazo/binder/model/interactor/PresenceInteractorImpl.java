/*
 * Queries, updates and subscribes to user presence through an API client passed in at
 * construction. getPresences, setPresence and scheduleStatus each send a single request and answer
 * through a callback, with parseContacts turning the contacts list into PresenceData. Listeners
 * share one server subscription: adding the first opens it under a random id, every update goes to
 * all current listeners, and removing the last listener or calling cleanup unsubscribes and clears
 * the id so the next add starts over.
 */
package com.belrazo.binder.model.interactor;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.ApiClient.SubscribeListener;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";

    private final ApiClient sdk;
    /**
     * Id of the current presence subscription, generated when the first listener is added.
     */
    private String subscriptionId = null;

    /**
     * The actual listeners.
     */
    private final Set<PresenceListener> listeners = new ArraySet<>();

    public PresenceInteractorImpl(ApiClient sdk) {
        this.sdk = sdk;
    }

    /**
     * Builds one PresenceData per contact; a null data object yields an empty list.
     */
    private static List<PresenceData> parseContacts(ResponseData data) {
        List<PresenceData> result = new ArrayList<>();
        if (data != null) {
            List<ResponseData> contacts = data.getList("contacts");
            for (ResponseData contact : contacts) {
                String userId = contact.getString("user_id");
                int status = contact.getInt("presence_status");
                long oooStart = contact.getLong("ooo_start_time");
                long oooEnd = contact.getLong("ooo_end_time");
                // A status of 400 takes its text from ooo_message; every other status reads
                // presence_message.
                String message = contact.getString((status == 400) ? "ooo_message" : "presence_message");
                boolean isCustomMessage = contact.getBoolean("is_customized");

                PresenceData pd = new PresenceData(userId, status, oooStart, oooEnd, message, isCustomMessage);
                result.add(pd);
            }
        }
        return result;
    }

    @Override
    public void getPresences(Collection<String> userIds, final ResultCallback<List<PresenceData>> callback) {
        // An empty collection sends nothing and never calls the callback.
        if (userIds.isEmpty()) {
            return;
        }

        String requestId = UUID.randomUUID().toString();
        Request req = new Request("QUERY_USER_PRESENCE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserObjectId());
        // The whole collection goes in a single user_ids parameter, so one request covers all
        // users.
        req.addParam("user_ids", userIds);
        Log.d(TAG, "query(), req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                Log.d(TAG, "query return " + response.toString());
                if (response.isSuccess()) {
                    //get response data;
                    List<PresenceData> data = parseContacts(response.getData());
                    if (callback != null) {
                        callback.onCompleted(data);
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
    public void removeListener(final PresenceListener listener) {
        listeners.remove(listener);
        // The subscription stays open while any listener remains.
        if (!listeners.isEmpty()) {
            return;
        }

        // Nothing to cancel when no subscription was opened, for example when the removed listener
        // was never added.
        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }

        sdk.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    @Override
    public void setPresence(int presence, String text, String timezoneId, final ResultCallback<Void> callback) {
        // Only the text and time zone id go into the JSON message; the middle value is fixed at
        // -1.
        PresenceDetails presenceDetails = new PresenceDetails(text, -1, timezoneId);
        String message = presenceDetails.toJson();
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("UPDATE_USER_PRESENCE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserObjectId());
        req.addParam("presence_status", presence);
        req.addParam("presence_message", message);
        Log.d(TAG, "update status: req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                Log.d(TAG, "update status: " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Listeners are dropped first so no further updates reach them.
        listeners.clear();

        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }

        sdk.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    @Override
    public void addListener(final PresenceListener listener) {
        if (listener == null) return;
        // A listener already in the set is ignored, which keeps the size check below from opening
        // a second subscription.
        if (!listeners.add(listener)) {
            return;
        }
        // the server subscription is only opened for the first listener
        if (listeners.size() == 1) {
            // The same id names the registered listener and the subscribe request, which ties
            // incoming updates to this subscription.
            subscriptionId = UUID.randomUUID().toString();
            // The handler is registered before the subscribe request goes out, so the id already
            // has a handler when its updates arrive.
            sdk.registerSubscribeListener(subscriptionId, new SubscribeListener() {
                @Override
                public void onExecute(Response response, String subscriptionId) {

                }

                @Override
                public void onUpdate(Response response, String subscriptionId) {
                    // Unsuccessful updates are only logged and never reach listeners.
                    if (!response.isSuccess()) {
                        Log.d(TAG, "subscribe response " + response.getStatus());
                        return;
                    }
                    Log.d(TAG, "subscribe updated: " + response);
                    final List<PresenceData> contacts = parseContacts(response.getData());
                    for (PresenceListener listener : listeners) {
                        // Each listener gets its own copy, so one listener changing its list
                        // cannot affect what the others see.
                        listener.onPresenceChanged(new ArrayList<>(contacts));
                    }
                }

                // Treats a plain response like an update so both paths reach the listeners.
                public void onResponse(Response response, String subscriptionId) {
                    onUpdate(response, subscriptionId);
                }
            });

            Request req = new Request("SUBSCRIBE_USER_PRESENCE");
            req.setRequestId(subscriptionId);
            req.setObjectId(sdk.getUserObjectId());
            req.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", req);

            sdk.subscribe(req);
        }
    }

    @Override
    public void scheduleStatus(long beginTime, long endTime, int timezoneId, String oooMsg, final ResultCallback<Void> callback) {
        // Builds the JSON sent as ooo_message from the time zone id and message, with no presence
        // text.
        PresenceDetails presenceDetails = new PresenceDetails(null, timezoneId, oooMsg);
        String message = presenceDetails.toJson();
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("UPDATE_USER_PRESENCE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserObjectId());
        // The window goes out as raw begin and end values, unchanged.
        req.addParam("ooo_start_time", beginTime);
        req.addParam("ooo_end_time", endTime);
        req.addParam("ooo_message", message);
        Log.d(TAG, "update OOO: req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                Log.d(TAG, "update OOO " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
