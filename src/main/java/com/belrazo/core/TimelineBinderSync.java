/*
 * Tracks the user's timeline binders and fans changes out to BinderListeners. Adding the first
 * listener opens a subscription: its initial result fills the binders cache without notifying
 * anyone. Later pushes are diffed against the cache and delivered as removed, updated, then added
 * lists. Removing the last listener, or calling reset, clears the cache and drops the
 * subscription. getBinders serves a copy of the cache, or runs a one-off retrieve when the cache
 * is empty.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2.BinderListener;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class TimelineBinderSync {
    private static final String TAG = "TimelineBinderSync";
    private final ApiClient client;
    /**
     * A non-empty set means a subscription is meant to be open; addListener and removeListener use
     * the empty state to start and stop it.
     */
    private final Set<BinderListener> listeners = new ArraySet<>();
    /**
     * Cache filled only by the subscription; lookups with a freshly built UserBinder rely on
     * UserBinder's equality.
     */
    private final Set<UserBinder> binders = new ArraySet<>();
    /**
     * Id under which the subscribe listener is registered; null when there is no subscription.
     */
    private String subscribeRequestId;

    TimelineBinderSync(@NonNull ApiClient client) {
        this.client = client;
    }

    /**
     * Returns an empty set when data or its "boards" list is null. Each entry's real_board_id
     * becomes the board id and board_id the inner board id.
     */
    private Collection<UserBinder> parseBinders(ResponseData data) {
        Collection<UserBinder> result = new ArraySet<>();

        if (data != null) {
            List<ResponseData> binderDataArray = data.getList("boards");
            if (binderDataArray != null) {
                for (ResponseData current : binderDataArray) {
                    final String binderId = current.getString("id");
                    final String innerBoardId = current.getString("board_id");
                    final String realBoardId = current.getString("real_board_id");

                    UserBinder binder = new UserBinder(client.getUserId(), binderId);
                    binder.setBoardId(realBoardId);
                    binder.setInnerBoardId(innerBoardId);
                    result.add(binder);
                }
            }
        }

        return result;
    }

    private void subscribe() {
        // Empties the cache so the coming initial result replaces, rather than merges with,
        // earlier contents.
        binders.clear();

        Request req = new Request("RETRIEVE_TIMELINE_V1");
        // A new random id each time; the listener is registered under the same id that is set on
        // the request below.
        subscribeRequestId = UUID.randomUUID().toString();
        client.registerSubscribeListener(subscribeRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(@NonNull Response response, String requestId) {
                Log.d(TAG, "subscribe execute, resp={}", response);
                if (response.isSuccess()) {
                    // The initial result only fills the cache; listeners are told nothing about
                    // these binders.
                    binders.addAll(parseBinders(response.getData()));
                    Log.d(TAG, "subscribe execute, binders={}", binders.toArray());
                } else {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", response.getStatus(), response
                            .getErrorMessage());
                }
            }

            @Override
            public void onUpdated(@NonNull Response response, String requestId) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", response.getStatus(), response
                            .getErrorMessage());
                    return;
                }
                ResponseData data = response.getData();
                if (data == null) {
                    Log.w(TAG, "subscribe update, no response content!");
                    return;
                }
                List<ResponseData> binderDataArray = data.getList("boards");
                if (binderDataArray == null) {
                    Log.w(TAG, "subscribe update, no binders data!");
                    return;
                }
                List<UserBinder> created = new ArrayList<>();
                List<UserBinder> updated = new ArrayList<>();
                List<UserBinder> deleted = new ArrayList<>();
                for (ResponseData binderData : binderDataArray) {
                    String id = binderData.getString("id");

                    // A binder is built from the id alone; ones whose isMeetFlag is true are
                    // skipped before any cache check.
                    UserBinder binder = new UserBinder(client.getUserId(), id);
                    if (binder.isMeetFlag()) {
                        continue;
                    }

                    boolean exist = binders.contains(binder);

                    String operation = binderData.getString("operation");
                    // Same rules as the other syncs: an UPDATE for an uncached id is treated as a
                    // creation, and a DELETE for an uncached id is dropped.
                    if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                        if (exist) {
                            updated.add(binder);
                        } else {
                            binders.add(binder);
                            created.add(binder);
                        }
                    } else if ("DELETE".equals(operation) && exist) {
                        binders.remove(binder);
                        deleted.add(binder);
                    }
                }

                // Listeners get removals first, then updates, then additions, each as one list
                // shared by all listeners; empty lists are not sent.
                if (!deleted.isEmpty()) {
                    for (BinderListener l : listeners) {
                        if (l != null) {
                            l.onBindersRemoved(deleted);
                        }
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
                }
                if (!updated.isEmpty()) {
                    for (BinderListener l : listeners) {
                        if (l != null) {
                            l.onBindersUpdated(updated);
                        }
                    }
                    Log.d(TAG, "subscribe update, updated={}", updated.toArray());
                }
                if (!created.isEmpty()) {
                    for (BinderListener l : listeners) {
                        if (l != null) {
                            l.onBindersAdded(created);
                        }
                    }
                    Log.d(TAG, "subscribe update, created={}", created.toArray());
                }
            }

            // A plain response is handled exactly like a pushed update, so it is diffed against
            // the cache.
            public void onResponse(@NonNull Response response, String requestId) {
                onUpdated(response, requestId);
            }
        });

        req.setRequestId(subscribeRequestId);
        req.setUserId(client.getUserId());
        req.setSubscribe(true);
        req.addOption("except_meet");

        Log.d(TAG, "subscribe, req={}", req);
        // Sent as a long request flagged as a subscription, so the server can keep pushing to the
        // registered listener.
        client.sendLongRequest(req);
    }

    private void unsubscribe() {
        // Only unregisters when an id is held, so repeated calls do nothing.
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            client.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Drops listeners without notifying them, then the cache, then the subscription.
     */
    void reset() {
        listeners.clear();
        binders.clear();
        unsubscribe();
    }

    /**
     * When binders are cached, returns a copy of them. Otherwise it sends a one-off retrieve and
     * returns the binders of its answer.
     */
    Collection<UserBinder> getBinders() {
        // A new set, so callers changing it do not affect the cache.
        final Collection<UserBinder> result = new ArraySet<>();

        if (!binders.isEmpty()) {
            result.addAll(binders);
        } else {
            Request req = new Request("RETRIEVE_TIMELINE_V1");

            req.setRequestId(UUID.randomUUID().toString());
            req.setUserId(client.getUserId());
            req.addOption("except_meet");

            Log.d(TAG, "retrieve, req={}", req);
            // The retrieved binders go only into the returned set and are never cached; on failure
            // the set stays empty.
            client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(@NonNull Response response, String requestId) {
                    if (response.isSuccess()) {
                        result.addAll(parseBinders(response.getData()));
                        Log.d(TAG, "retrieve, binders={}", result.toArray());
                    } else {
                        Log.w(TAG, "retrieve failed, code={}, msg={}", response.getStatus(), response
                                .getErrorMessage());
                    }
                }
            });
        }

        return result;
    }

    void addListener(@NonNull BinderListener l) {
        // Captured before the add: only the first successful add starts the subscription, and a
        // listener already present makes add return false.
        boolean empty = listeners.isEmpty();
        if (listeners.add(l)) {
            if (empty) {
                subscribe();
            } else {
                Log.d(TAG, "subscribe successfully, count={}", listeners.size());
            }
        } else {
            Log.i(TAG, "subscribe failed, add listener error!");
        }
    }

    void removeListener(@NonNull BinderListener l) {
        listeners.remove(l);
        // Runs also when removing a listener that was absent from an empty set; unsubscribe then
        // finds no id and does nothing.
        if (listeners.isEmpty()) {
            binders.clear();
            unsubscribe();
        }
    }
}
