/*
 * Declares the chats tab's operations: attaching a ChatsView, visibility and teardown, a keyword
 * member search with a load-more flag, actions on ChatItem rows (star, unstar, mark read) and
 * MeetItem rows (decline, accept), and joining audio or scheduled meets by binder.
 */
package com.belrazo.mepsdk.chats;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * The chats tab's presenter: the user's chats and meets, search, and the row actions.
 */
interface ChatsPresenter {

    void attachView(ChatsView view);

    void cleanup();

    void destroy();

    void setVisible(boolean visible);

    boolean isChatEnabled();

    void searchMembers(String keyword, boolean isLoadMore);

    void refreshSearchResults(String keyword);

    void starChat(ChatItem item);

    void unstarChat(ChatItem item);

    void markChatAsRead(ChatItem item);

    void declineChat(MeetItem item);

    void acceptMeet(MeetItem item);

    void joinAudioCall(UserBinder binder);

    void joinScheduledMeet(UserBinder binder);

    void onDone(Void result);
}
