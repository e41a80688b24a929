/*
 * Keeps one live server subscription to the favorites property of a bound entity and hands its
 * responses to subclasses. bind must run before subscribe4. subscribe4 drops any previous
 * subscription, registers a listener under a new random request id, and only then sends the
 * subscribe request. The first response goes to onRetrieveFavoritesResponse with the caller's
 * callback, and later pushes go to onFavoritesUpdated. The two maps are left for subclasses to
 * fill and are emptied by cleanup.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class of favorite feed interactor.
 */
public abstract class FavoriteFeedInteractor implements FeedInteractor {
    private final static String logTag = "FavoriteFeedInteractor";
    protected FeedListener listener;
    protected EntityBase entity;
    protected ApiClient sdk;
    /**
     * Id of the active subscription, or null when none is open; cancelRequest uses it to
     * unsubscribe before a new one starts or on cleanup.
     */
    private String requestId;
    protected Map<String, Feed> favoritesById;
    protected Map<String, String> feedTitles;

    public FavoriteFeedInteractor() {
        sdk = SessionManager.getApiClient();
        this.favoritesById = new HashMap<>();
        this.feedTitles = new HashMap<>();
    }

    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            sdk.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void subscribe4(final ResultCallback<List<Feed>> callback) {
        // Without a bound entity the call only logs, and the callback is never invoked.
        if (entity == null) {
            Log.w(logTag, "subscribe(), no entity!");
            return;
        }
        cancelRequest();

        Request req = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        sdk.addSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String reqId) {
                onRetrieveFavoritesResponse(response, callback);
            }

            // onExecute is routed to the initial-response handler and onResponse to the update
            // handler.
            public void onExecute(Response response, String reqId) {
                onSubscribeResponse(response, reqId);
            }

            @Override
            public void onSubscribeUpdate(Response response, String reqId) {
                onFavoritesUpdated(response);
            }

            public void onResponse(Response response, String reqId) {
                onSubscribeUpdate(response, reqId);
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(entity.getObjectId());
        req.setSubscribe(true);
        req.addArg("property", "favorites");
        Log.i(logTag, "retrieveMentionFeeds(), req={}", req);
        sdk.subscribe(req);
    }

    @Override
    public void deleteFeed(Feed feed, ResultCallback<Void> callback) {
        Log.i(logTag, "unfavoriteFeed()");
        // Deleting means clearing the starred flag through a new MemberRequestInteractorImpl; the
        // callback reports that call's result.
        new MemberRequestInteractorImpl().setStarred(feed, false, callback);
    }

    @Override
    public <T extends EntityBase> void bind(T entity, FeedListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        if (favoritesById != null) {
            favoritesById.clear();
        }
        if (feedTitles != null) {
            feedTitles.clear();
        }
        cancelRequest();
    }

    protected abstract void onRetrieveFavoritesResponse(Response response,
                                                        ResultCallback<List<Feed>> callback);

    protected abstract void onFavoritesUpdated(Response response);
}
