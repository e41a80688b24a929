package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A meet row of the chats list; started meets sort first, by their start time.
 */
class MeetItem extends BinderItem {

    MeetItem(UserBinder binder) {
        super(binder);
    }

    @Override
    boolean isMeet() {
        return true;
    }

    long getLastFeedTimestamp() {
        return binder.getLastFeedTimestamp();
    }

    long getStartTime() {
        return binder.getMeetStartTime();
    }

    boolean isStarted() {
        return binder.isMeetStarted();
    }
}
