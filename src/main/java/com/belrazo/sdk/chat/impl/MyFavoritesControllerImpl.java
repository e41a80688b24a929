package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The host app's hooks for the bookmarks list (FavoriteListFragment). Creating one registers it in
 * ActionListenerManager (no id, "MyFavoritesController"), where the list looks it up when it is
 * created; cleanup removes it. Without an open-feed hook the list opens the feed itself.
 */
public class MyFavoritesControllerImpl {
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;
    private ActionListener<FeedData> openFeedActionListener;

    public MyFavoritesControllerImpl() {
        ActionListenerManager.getInstance().put(null, "MyFavoritesController", this);
    }

    public void cleanup() {
        ActionListenerManager.getInstance().remove(null, "MyFavoritesController");
    }

    /**
     * Told the plan's history limit when a bookmarked message is older than the plan lets the user see.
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
