/*
 * Keeps the list of routing channels belonging to one group in sync with the server and caches one
 * BinderItem per channel id. addListener supplies the group id and the change listener and must
 * come first. loadItems opens a subscription whose first response fills the caller's callback. Its
 * later pushes are turned into added, updated and removed batches for the listener. refreshItems
 * sends a one-off request that reuses the same cache. cleanup ends the subscription, drops the
 * listener and empties the cache.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderItem;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Routing channel implementation of EntityListInteractor
 */
public class RoutingChannelInteractorImpl implements EntityListInteractor {
    private static final String logTag = "RoutingChannelInteractorImpl";
    private EntityListInteractor.EntityListListener listener;
    /**
     * Maps channel id to cached item; reusing entries means repeated loads and updates return the
     * same BinderItem object for a given channel.
     */
    private Map<String, BinderItem> channelsById = new HashMap<>();
    private String requestId;
    private ApiClient sdk;
    private String groupId;

    public RoutingChannelInteractorImpl() {
        sdk = SessionManager.getApiClient();
    }

    private void handleRetrieveChannelsResponse(Response response,
                                                ResultCallback<List<BinderItem>> callback) {
        // A null response is only logged; the callback is not called.
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            // The result follows the order of the response; a success with no data or an empty
            // list still completes with an empty list.
            List<BinderItem> channelResult = new ArrayList<>();
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> channelList = data.getList("routing_channels");
                if (channelList != null && !channelList.isEmpty()) {
                    for (ResponseData cht : channelList) {
                        String channelId = cht.getString("id");
                        BinderItem binderItem = channelsById.get(channelId);
                        if (binderItem == null) {
                            binderItem = new BinderItem();
                            // New items taken from a full retrieval get the current session's org
                            // id as their object id, whereas items created by an ADD update get
                            // the group id.
                            binderItem.setObjectId(SessionManager.getCurrentSession().getOrgId());
                            binderItem.setId(channelId);
                            channelsById.put(channelId, binderItem);
                        }
                        channelResult.add(binderItem);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(channelResult);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * get list added channels, updated channels, deleted channels, then notify listener
     *
     * @param response response which has channels update info.
     */
    private void handleChannelsUpdate(Response response) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderItem> updatedChannels = null;
            List<BinderItem> deletedChannels = null;
            List<BinderItem> addedChannels = null;
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> channelList = data.getList("routing_channels");
                if (channelList != null && !channelList.isEmpty()) {
                    for (ResponseData cht : channelList) {
                        String channelId = cht.getString("id");
                        String operation = cht.getString("operation");
                        // Example: a batch of ADD x (unknown), UPDATE y (not cached) and DELETE z
                        // (cached) creates and caches x, ignores y, removes z, and yields
                        // onItemsLoaded([x]) then onItemsRemoved([z]) with no update call.
                        if ("ADD".equals(operation)) {
                            BinderItem binderItem = channelsById.get(channelId);
                            if (binderItem == null) {
                                binderItem = new BinderItem();
                                binderItem.setObjectId(groupId);
                                binderItem.setId(channelId);
                                channelsById.put(channelId, binderItem);
                            }
                            if (addedChannels == null)
                                addedChannels = new ArrayList<>();
                            addedChannels.add(binderItem);
                        } else if ("UPDATE".equals(operation)) {
                            BinderItem binderItem = channelsById.get(channelId);
                            if (binderItem != null) {
                                if (updatedChannels == null)
                                    updatedChannels = new ArrayList<>();
                                updatedChannels.add(binderItem);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderItem binderItem = channelsById.remove(channelId);
                            if (binderItem != null) {
                                if (deletedChannels == null)
                                    deletedChannels = new ArrayList<>();
                                deletedChannels.add(binderItem);
                            }
                        }
                    }
                }
            }

            // Listener calls come in a fixed order: additions, then updates, then removals. A kind
            // is skipped when its batch is empty.
            if (listener != null) {
                if (addedChannels != null && !addedChannels.isEmpty()) {
                    listener.onItemsLoaded(addedChannels);
                }
                if (updatedChannels != null && !updatedChannels.isEmpty()) {
                    listener.onItemsUpdated(updatedChannels);
                }
                if (deletedChannels != null && !deletedChannels.isEmpty()) {
                    listener.onItemsRemoved(deletedChannels);
                }
            }
        }
    }

    /**
     * Cancel current subscribe request
     */
    private void cancelSubscription() {
        // Unsubscribes the stored request id and forgets it, so calling this twice or with no open
        // subscription does nothing.
        if (!StringUtils.isEmpty(requestId)) {
            sdk.unsubscribe(requestId);
            requestId = null;
        }
    }

    /**
     * Subscribe routing channel list of the group.
     */
    @Override
    public void loadItems(final ResultCallback<List<BinderItem>> callback) {
        Log.i(logTag, "subscribe");
        // Without a group id from addListener, the callback gets error 400 and no subscription is
        // opened.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        // Any earlier subscription is closed first so only one stays open per instance; the
        // listener is registered under the new id before the subscribe request is sent.
        cancelSubscription();
        Request req = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        sdk.addSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String reqId) {
                handleRetrieveChannelsResponse(response, callback);
            }

            public void onExecute(Response response, String reqId) {
                onSubscribeResponse(response, reqId);
            }

            @Override
            public void onSubscribeUpdate(Response response, String reqId) {
                handleChannelsUpdate(response);
            }

            public void onResponse(Response response, String reqId) {
                onSubscribeUpdate(response, reqId);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(groupId);
        req.addArg("property", "routing_channels");
        req.setSubscribe(true);
        Log.i(logTag, "subscribe(), req={}", req);
        sdk.subscribe(req);
    }

    @Override
    public void refreshItems(final ResultCallback<List<BinderItem>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        // This is a one-off request whose id is not stored, so it leaves any open subscription in
        // place; its response goes through the same handler and cache as the first subscription
        // response.
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addArg("property", "routing_channels");
        Log.i(logTag, "retrieveChannels(), req={}", req);
        sdk.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                handleRetrieveChannelsResponse(response, callback);
            }
        });
    }

    @Override
    public void addListener(String groupId, EntityListListener listener) {
        // Only stores the values; nothing is requested until loadItems or refreshItems is called.
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        cancelSubscription();
        // The group id is kept, so loadItems can run again, but updates reach no listener until
        // addListener is called again.
        listener = null;
        channelsById.clear();
    }
}
