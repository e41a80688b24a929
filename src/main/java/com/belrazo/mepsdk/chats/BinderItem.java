/*
 * Wraps a UserBinder as a list entry. fromBinder picks the meet or chat subclass from the binder's
 * meet flag, and the chat title is cached. Equality and hash code come only from the wrapped
 * binder, so sets and comparators treat two wrappers of one binder as the same entry.
 */
package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import org.apache.commons.lang3.StringUtils;

abstract class BinderItem {
    protected final UserBinder binder;
    private String displayName;

    BinderItem(UserBinder subject) {
        this.binder = subject;
        subject.isExternal();
        displayName = ConversationUtils.getChatTitle(binder);
    }

    static BinderItem fromBinder(UserBinder binder) {
        if (binder.isMeetFlag()) {
            return new MeetItem(binder);
        } else {
            return new ChatItem(binder);
        }
    }

    abstract boolean isMeet();

    /**
     * Retries the title lookup whenever the cached value is null or empty, so a title that was
     * blank at construction is picked up on a later call.
     */
    final String getDisplayName() {
        if (StringUtils.isEmpty(displayName)) {
            displayName = ConversationUtils.getChatTitle(binder);
        }
        return displayName;
    }


    final boolean matchesBinder(UserBinder binder) {
        return this.binder.equals(binder);
    }

    public final UserBinder getBinder() {
        return binder;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (o instanceof BinderItem) {
            BinderItem that = (BinderItem) o;
            return binder.equals(that.binder);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return binder.hashCode();
    }
}
