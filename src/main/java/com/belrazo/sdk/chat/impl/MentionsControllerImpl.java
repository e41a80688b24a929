package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The host app's hooks for the mentions list (MentionsFragment). Creating one registers it in
 * ActionListenerManager (no id, "MentionsController"), where the list looks it up when it is
 * created; cleanup removes it. Without an open-feed hook a chat's list closes and posts the feed
 * (ActionPayload 128), and the user's own list opens nothing; ProfileFragment2 sets the hook for
 * the user's list (Account > Mentions).
 */
public class MentionsControllerImpl {
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;
    private ActionListener<FeedData> openFeedActionListener;

    public MentionsControllerImpl() {
        ActionListenerManager.getInstance().put(null, "MentionsController", this);
    }

    public void cleanup() {
        ActionListenerManager.getInstance().remove(null, "MentionsController");
    }

    /**
     * Told the plan's history limit when a message that mentions the user is older than the plan lets the user see.
     */
    public void setMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        messageHistoryBeyondPermissionEventListener = listener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    public void setOpenFeedActionListener(ActionListener<FeedData> listener) {
        openFeedActionListener = listener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }
}
