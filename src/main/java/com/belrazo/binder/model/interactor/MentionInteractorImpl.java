/*
 * Turns mention entries from the server into Feed objects for a feed interactor whose client,
 * caches and listener it inherits. Each entry's board id is paired with that board's last_feed
 * property, read from the client at handling time, and the pair keys the feeds cache. feedIds
 * remembers which feed id was stored for each board. A full reply goes to the caller's callback as
 * a list, while pushed updates are sorted into added, updated and removed lists and handed to the
 * listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MentionInteractorImpl extends MentionFeedInteractor {
    private final static String TAG = MentionInteractorImpl.class.getSimpleName();

    /**
     * A null response only logs and returns, so the callback is never called for it. A successful
     * reply with no data or an empty mentionmes list still completes with an empty list.
     */
    @Override
    protected void handleFeedsResponse(Response response, ResultCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            // success
            List<Feed> items = new ArrayList<>();

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> boardDataList = data.getList("mentionmes");
                if (boardDataList != null && !boardDataList.isEmpty()) {
                    for (ResponseData boardData : boardDataList) {
                        String objectId = boardData.getString("id");
                        // Cache keys join board id and feed id. Board b1 with last_feed f1 is
                        // stored under b1f1. If last_feed later reads f2, a new Feed goes under
                        // b1f2, feedIds points b1 at f2, and the b1f1 entry stays in feeds.
                        String feedId = client.getPropertyValue(objectId, "", "last_feed");
                        Feed feed = feeds.get(objectId + feedId);
                        if(feed == null) {
                            feed = new Feed();
                            feed.setObjectId(objectId);
                            feed.setId(feedId);
                            feeds.put(objectId + feedId, feed);
                            feedIds.put(objectId, feedId);
                        }
                        items.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(items);
            }
        } else {
            // failure
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Nothing is delivered unless the status is SUCCESS, because otherwise all three lists stay
     * null. ADD and UPDATE share the same reuse-or-create step, so both put feeds missing from the
     * cache into it.
     */
    @Override
    protected void handleFeedsUpdate(Response response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        List<Feed> addL = null;
        List<Feed> updateL = null;
        List<Feed> delL = null;
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            // success
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> boardDataList = data.getList("mentionmes");
                if (boardDataList != null && !boardDataList.isEmpty()) {
                    for (ResponseData boardData : boardDataList) {
                        String objectId = boardData.getString("id");
                        String feedId = client.getPropertyValue(objectId, "", "last_feed");
                        String operation = boardData.getString("operation");
                        if ("ADD".equals(operation)) {
                            Feed feed = feeds.get(objectId + feedId);
                            if(feed == null) {
                                feed = new Feed();
                                feed.setObjectId(objectId);
                                feed.setId(feedId);
                                feeds.put(objectId + feedId, feed);
                                feedIds.put(objectId, feedId);
                            }

                            if(addL == null) {
                                addL = new ArrayList<>();
                            }
                            addL.add(feed);
                        } else if("UPDATE".equals(operation)) {
                            Feed feed = feeds.get(objectId + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(objectId);
                                feed.setId(feedId);
                                feeds.put(objectId + feedId, feed);
                                feedIds.put(objectId, feedId);
                            }
                            if(updateL == null) {
                                updateL = new ArrayList<>();
                            }
                            updateL.add(feed);
                        } else if("DELETE".equals(operation)){
                            // DELETE goes by the feed id stored in feedIds, not the current
                            // last_feed. No event is produced when StringUtils.isEmpty holds for the stored id.
                            String removedFeedId = feedIds.remove(objectId);
                            if (!StringUtils.isEmpty(removedFeedId)) {
                                Feed feed = feeds.remove(objectId + removedFeedId);
                                // If nothing is cached under the stored key, a placeholder is
                                // built with the current last_feed and put back into both maps, so
                                // the board is cached again after its DELETE.
                                if (feed == null) {
                                    feed = new Feed();
                                    feed.setObjectId(objectId);
                                    feed.setId(feedId);
                                    feeds.put(objectId + feedId, feed);
                                    feedIds.put(objectId, feedId);
                                }
                                if(delL == null) {
                                    delL = new ArrayList<>();
                                }
                                delL.add(feed);
                            }
                        }
                    }
                }
            }
        }

        // Events go out in the fixed order added, updated, removed, each only when its list has
        // entries.
        if (listener != null) {
            if(addL != null && !addL.isEmpty()) {
                listener.onFilesAdded(addL);
            }

            if(updateL != null && !updateL.isEmpty()) {
                listener.onFilesUpdated(updateL);
            }

            if(delL != null && !delL.isEmpty()) {
                listener.onFilesRemoved(delL);
            }
        }
    }
}
