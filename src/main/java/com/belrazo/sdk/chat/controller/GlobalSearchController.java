package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;

/**
 * The host app's hooks for the global search screen: what opening a result (a meet, chat, message,
 * file or to-do) does, and the search fragment itself.
 */
public interface GlobalSearchController {
    Fragment createSearchFragment();

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    void setOpenTodoActionListener(ActionListener<Todo> listener);

    void setOpenMeetActionListener(ActionListener<UserBinder> listener);

    void setOpenChatActionListener(ActionListener<Chat> listener);

    void setOpenFeedActionListener(ActionListener<FeedData> listener);

    void setOpenBinderFileListener(ActionListener<BinderFile> listener);

    void cleanup();
}
