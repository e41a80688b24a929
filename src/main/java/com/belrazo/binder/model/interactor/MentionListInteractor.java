/*
 * Maps mention replies, read from the mentionmes list, to Feed objects cached in the inherited
 * feeds map by item id, each owned by the signed-in user's id. handleFeedsResponse answers a load
 * callback with the full list. handleFeedsUpdate applies pushed ADD, UPDATE and DELETE items and
 * reports them through the inherited listener's file callbacks.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MentionListInteractor extends MentionFeedInteractor {
    private static final String TAG = "MentionListInteractor";

    @Override
    protected void handleFeedsResponse(Response response, ResultCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Feed> mentionList = new ArrayList<>();
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> mentionJsonList = data.getDataList("mentionmes");
                if (mentionJsonList != null && !mentionJsonList.isEmpty()) {
                    for (ResponseData json : mentionJsonList) {
                        String id = json.getStringValue("id");
                        Feed feed = feeds.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(client.getUserId());
                            feed.setId(id);
                            feeds.put(id, feed);
                        }

                        mentionList.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(mentionList);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    protected void handleFeedsUpdate(Response response) {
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
                List<ResponseData> mentionList = data.getDataList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (ResponseData json : mentionList) {
                        String id = json.getStringValue("id");
                        String operation = json.getStringValue("operation");
                        if ("ADD".equals(operation)) {
                            Feed feed = feeds.get(id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(client.getUserId());
                                feed.setId(id);
                                feeds.put(id, feed);
                            }

                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            Feed feed = feeds.get(id);
                            // Nothing from the pushed item is copied onto the cached Feed;
                            // listeners receive the existing object.
                            if (feed != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            Feed feed = feeds.remove(id);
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
                        listener.onFilesAdded(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        listener.onFilesUpdated(updated);
                    }
                    if (deleted != null && !deleted.isEmpty()) {
                        listener.onFilesRemoved(deleted);
                    }
                }
            }
        }
    }
}
