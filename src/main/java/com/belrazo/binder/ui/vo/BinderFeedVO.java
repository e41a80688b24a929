/*
 * Copies a Feed's object id and id into this VO, and back into a new Feed, so both ids survive the
 * parcelable round trip.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Feed;

public class BinderFeedVO extends EntityVO {
    public static final String NAME = "BinderFeedVO";

    public BinderFeedVO() {
    }

    public void copyFrom(Feed feed) {
        setObjectId(feed.getObjectId());
        setItemId(feed.getId());
    }

    public Feed toBinderFeed() {
        Feed feed = new Feed();
        feed.setObjectId(getObjectId());
        feed.setId(this.getItemId());
        return feed;
    }
}
