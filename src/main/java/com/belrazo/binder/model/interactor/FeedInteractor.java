/*
 * Declares a feed source that is bound to an entity and a listener, loads its initial feeds
 * through a callback, deletes single feeds and is released with cleanup.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface FeedInteractor {

    interface FeedListener {
        void onFeedsLoaded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsRemoved(List<Feed> feeds);
    }

    void subscribe4(ResultCallback<List<Feed>> callback);

    void deleteFeed(final Feed feed, final ResultCallback<Void> callback);

    <T extends EntityBase> void bind(T entity, FeedListener listener);

    void cleanup();
}
