package com.belrazo.binder.ui.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Despite its name this extends Presenter, typed with BinderChatView as the view and UserBinder as
 * the data.
 */
public interface ChatFeedView extends Presenter<BinderChatView, UserBinder> {

    void onViewClicked(View view);

    boolean checkAction(int actionId, String chatId);

    void showToast(String msg);

    void setInputEnabled(boolean enable);

    int getUnreadCount();

    /**
     * Takes the same arguments, in the same order, as PostBotCallbackTask.postBotCallback.
     */
    void postBotCallback(Feed feed, String userId, String userName, String clientId, String baseUrl);

    void showShareDialog(Feed feed, String token, List<String> pages);

    boolean isActionAllowed(String binderId, String userId, String action);

    void showFeedOptions(Feed feed);

    void setFeedRead(Feed feed, boolean read);

    void showNotifyDialog(String msgId, String seq, List<String> pages);

    void showLoading();

    void scrollToTime(long time);

    void showFilePages(BinderFile file, List<Page> pages);

    void showReplyDialog(Feed feed, String msgId, List<String> pages);

    void setTaskState(BinderFlow flow, boolean completed);

    /**
     * unreadCount is a boxed Integer, unlike the primitive int from getUnreadCount.
     */
    void updateHeaderState(boolean connected, Integer unreadCount, boolean doSync);

    boolean isActive();

    void showFeedReply(Feed feed);

    boolean isInputVisible();

    void showFeedLongClicked(Feed feed);

    void setFeedPinned(Feed feed, boolean pinned);

    void showEmptyState();

    void showProfile(Member member);

    void hideKeyboard();

    void onFeedUpdated(Feed feed);

    boolean canEdit();

    void setRefreshing(boolean refreshing);

    boolean canReply();

    void refreshFeeds();

    /**
     * The user is passed as a boxed Long, not a String id.
     */
    void showTypingUser(String binderId, Long user);

    void showMessageStatus(Feed feed, UserBinder binder, long time);

    boolean isLoading();

    void showAssignees(Feed feed, String binderId, List<String> assigneeIds);

    void showPageList(String chatId, List<Page> pages, boolean isReply);

    void onFeedRemoved(Feed feed);

    void scrollToBottom();

    boolean hasPendingMessages();

    /**
     * feedId is a long here, while other methods identify feeds by Feed or String ids.
     */
    void showFeedTime(Feed feed, String binderId, long feedId, String type);

    void showFeedError(Feed feed);

    boolean isVisible();

    boolean isFinishing();

    void setSyncing(boolean syncing);

    void setRecording(boolean recording);

    void showBoards(List<BinderFile> boards);

    void showNotice(TodoItem2 todo);

    void showPendingClient(UserBinder pendingClient);

    void showFeedRetry(Feed feed);

    boolean isNetworkAvailable();

    void showFeedSaved(Feed feed);

    /**
     * timeStamp is a long; pages lists page ids as Strings, as in the notify and reply dialogs.
     */
    void showInviteDialog(String msgId, String senderName, long timeStamp, String message, List<String> pages);

    void deleteFeed(Feed feed);

    void resendFeed(Feed feed);

    boolean isReadOnly();

    void showMemberPicker(String binderId, List<String> userIds);

    boolean isChatEnabled();

    void showAvatar(String url, PageResource resource);

    void showFeedOwner(Feed feed, PageResource info);

    void showError(String msg);

    void showEditDialog(Feed feed, String groupId, List<String> pages);

    void dismissKeyboard();

    boolean isSelected(Member member);

    void clearInput();
}
