/*
 * Turns favorites replies into cached Feed objects, one for each favorited binder paired with that
 * binder's last_feed value. The full-list handler answers a request callback, while the update
 * handler applies pushed ADD, UPDATE and DELETE items and notifies the inherited listener. Both
 * share the inherited favoritesById, keyed by binder id joined to feed id. They also share
 * feedTitles, which remembers the feed id stored for each binder so that a delete can rebuild the
 * key.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListInteractor extends FavoriteFeedInteractor {
    private static final String TAG = FavoriteFeedInteractor.class.getSimpleName();

    @Override
    protected void onRetrieveFavoritesResponse(Response response, ResultCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Feed> feedList = new ArrayList<>();
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> feedsJsonList = data.getDataList("favorites");
                if (feedsJsonList != null && !feedsJsonList.isEmpty()) {
                    for (ResponseData json : feedsJsonList) {
                        String binderId = json.getStringValue("id");
                        // For example, binder id B1 whose last_feed reads F9 gives the key B1F9;
                        // if last_feed later changes, the same binder maps to a new key and a new
                        // Feed.
                        String feedId = sdk.getStringValue(binderId, "", "last_feed");
                        Feed feed = favoritesById.get(binderId + feedId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(binderId);
                            feed.setId(feedId);
                            favoritesById.put(binderId + feedId, feed);
                            // Written only when a new Feed is created, so it records the feed id
                            // under which the cached entry was stored.
                            feedTitles.put(binderId, feedId);
                        }
                        feedList.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feedList);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    protected void onFavoritesUpdated(Response response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            List<Feed> added = null;
            List<Feed> updated = null;
            List<Feed> deleted = null;
            if (data != null) {
                List<ResponseData> favoritesList = data.getDataList("favorites");
                if (favoritesList != null && !favoritesList.isEmpty()) {
                    for (ResponseData json : favoritesList) {
                        String binderId = json.getStringValue("id");
                        String feedId = sdk.getStringValue(binderId, "", "last_feed");
                        String operation = json.getStringValue("operation");
                        if ("ADD".equals(operation)) {
                            Feed feed = favoritesById.get(binderId + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(binderId);
                                feed.setId(feedId);
                                favoritesById.put(binderId + feedId, feed);
                                feedTitles.put(binderId, feedId);
                            }

                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            Feed feed = favoritesById.get(binderId + feedId);
                            if (feed != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // The stored feed id, not the current last_feed, rebuilds the key, so
                            // the entry is found even if last_feed changed; a binder never cached
                            // is skipped.
                            String removedFeedId = feedTitles.remove(binderId);
                            if (StringUtils.isEmpty(removedFeedId)) {
                                continue;
                            }

                            Feed feed = favoritesById.remove(binderId + removedFeedId);
                            if (feed != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(feed);
                            }
                        }
                    }
                }

                if (listener != null) {
                    if (added != null && !added.isEmpty()) {
                        listener.onFeedsLoaded(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        listener.onFeedsUpdated(updated);
                    }
                    if (deleted != null && !deleted.isEmpty()) {
                        listener.onFeedsRemoved(deleted);
                    }
                }
            }
        }
    }
}
