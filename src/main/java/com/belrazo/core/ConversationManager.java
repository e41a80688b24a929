package com.belrazo.core;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The user's conversations: the binders of CoreSdk's user binder cache (the user's "boards" list).
 */
public final class ConversationManager {
    private final BoardSyncer binders;

    ConversationManager(BoardSyncer binders) {
        this.binders = binders;
    }

    /**
     * The unread messages of the user's conversations; meets count only when includeMeets, as the
     * chat list's total leaves them out.
     */
    public int getUnreadCount(boolean includeMeets) {
        int count = 0;
        for (UserBinder binder : binders.getEntities()) {
            if (includeMeets || !binder.isMeetFlag()) {
                count += binder.getUnreadFeedCount();
            }
        }
        return count;
    }

    /**
     * The private (one-to-one) conversation with the user of that id, or null.
     */
    public UserBinder findPrivateConversation(String userId) {
        for (UserBinder binder : binders.getEntities()) {
            Member peer = binder.isPrivateConversation() ? binder.getPeer() : null;
            if (peer != null && userId != null && userId.equals(peer.getUserId())) {
                return binder;
            }
        }
        return null;
    }
}
