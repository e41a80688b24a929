package com.belrazo.mepsdk.inbox;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

/**
 * What the inbox presenter shows: the newly added contacts and the conversations whose client has
 * not joined yet.
 */
public interface InboxEntryView extends BaseView {

    void showContacts(List<UserRelation> contacts);

    void showPendingChats(List<UserBinder> chats);

    void onPendingChatsAdded(List<UserBinder> chats);

    void onPendingChatsRemoved(List<UserBinder> chats);

    void onResendResult(UserBinder chat, boolean success);

    void onResendError(int errorCode, UserBinder chat);

    void showResendOptions(UserBinder chat);

    void onLocalBoardCreated(String chatId);
}
