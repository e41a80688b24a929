package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A conversation row of the chats list, ordered by its last feed.
 */
class ChatItem extends BinderItem {

    ChatItem(UserBinder binder) {
        super(binder);
    }

    @Override
    boolean isMeet() {
        return false;
    }

    long getLastFeedTimestamp() {
        return binder.getLastFeedTimestamp();
    }

    int getUnreadCount() {
        return binder.getUnreadFeedCount();
    }
}
