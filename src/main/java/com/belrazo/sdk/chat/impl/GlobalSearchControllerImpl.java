/*
 * Holds the host app's optional hooks for the global search screen and builds that screen's
 * fragment. The constructor stores the new instance in the ActionListenerManager registry with a
 * null id, so its key is "GlobalSearchController:null", and the code that reads the hooks finds
 * the controller there and calls the getters below. The registry has one slot per kind, so a
 * second instance replaces the first, and cleanup clears that slot whichever instance calls it.
 * Each setter only stores its listener, and passing null clears that hook.
 */
package com.belrazo.sdk.chat.impl;

import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The global search screen's hooks. Creating one registers it in ActionListenerManager (no id,
 * "GlobalSearchController"), where the search results look it up; cleanup removes it. A hook left
 * null keeps the built-in behaviour.
 */
public class GlobalSearchControllerImpl implements GlobalSearchController {
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<UserBinder> openMeetActionListener;
    private ActionListener<Chat> openChatActionListener;
    private ActionListener<FeedData> openFeedActionListener;
    private ActionListener<BinderFile> openBinderFileListener;

    public GlobalSearchControllerImpl() {
        // The controller is registered before any hook is set, so each getter returns null until
        // its matching setter runs.
        ActionListenerManager.getInstance().put(null, "GlobalSearchController", this);
    }

    @Override
    public Fragment createSearchFragment() {
        // A new fragment is built on each call, and nothing from this controller is passed to it.
        return new GlobalSearchFragment();
    }

    @Override
    public void cleanup() {
        // Uses the same null id and kind as the constructor, because any other pair would build a
        // different key and leave the entry in place.
        ActionListenerManager.getInstance().remove(null, "GlobalSearchController");
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        onMessageHistoryBeyondPermissionEventListener = listener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> listener) {
        openTodoActionListener = listener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    @Override
    public void setOpenMeetActionListener(ActionListener<UserBinder> listener) {
        openMeetActionListener = listener;
    }

    public ActionListener<UserBinder> getOpenMeetActionListener() {
        return openMeetActionListener;
    }

    @Override
    public void setOpenChatActionListener(ActionListener<Chat> listener) {
        openChatActionListener = listener;
    }

    public ActionListener<Chat> getOpenChatActionListener() {
        return openChatActionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> listener) {
        openFeedActionListener = listener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    @Override
    public void setOpenBinderFileListener(ActionListener<BinderFile> listener) {
        openBinderFileListener = listener;
    }

    public ActionListener<BinderFile> getOpenBinderFileListener() {
        return openBinderFileListener;
    }
}
