/*
 * Declares what a chat screen presenter offers on top of the generic Presenter, bound to
 * BinderChatView as its view and UserBinder as its data. Callers drive it through view clicks and
 * feed actions such as reply, edit, share, favourite, retry and resend. It also covers loading
 * controls over feed sequences, setters for input, recording, syncing, activity and foreground
 * state, and yes-or-no queries the screen asks before it offers a control. The interface holds no
 * state or code of its own, so every behaviour and its ordering belongs to the implementation.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The chat screen's presenter contract, typed with BinderChatView as the view and UserBinder as
 * the data.
 */
public interface ChatContract extends Presenter<BinderChatView, UserBinder> {

    void onViewClicked(View view);

    boolean checkAction(int actionId, String chatId);

    void setInputEnabled(boolean enable);

    int getUnreadCount();

    void showShareDialog(Feed feed, String token, List<String> pages);

    void showFeedOptions(Feed feed);

    void setFeedRead(Feed feed, boolean read);

    void showNotifyDialog(String msgId, String seq, List<String> pages);

    void scrollToTime(long time);

    void showReplyDialog(Feed feed, String msgId, List<String> pages);

    void setTaskState(BinderFlow flow, boolean completed);

    /**
     * Unlike the two flags, unreadCount is a boxed Integer, so a caller may pass null.
     */
    void updateHeaderState(boolean connected, Integer unreadCount, boolean doSync);

    boolean isActive();

    void showFeedReply(Feed feed);

    boolean isInputVisible();

    void showEmptyState();

    void showProfile(Member member);

    void hideKeyboard();

    void onFeedUpdated(Feed feed);

    boolean canEdit();

    boolean canReply();

    /**
     * The user is passed as a boxed Long, so null is a possible argument.
     */
    void showTypingUser(String binderId, Long user);

    boolean isLoading();

    void showAssignees(Feed feed, String binderId, List<String> assigneeIds);

    void onFeedRemoved(Feed feed);

    boolean hasPendingMessages();

    void showFeedTime(Feed feed, String binderId, long feedId, String type);

    void showFeedError(Feed feed);

    void setSyncing(boolean syncing);

    void setRecording(boolean recording);

    void showPendingClient(UserBinder pendingClient);

    void showFeedRetry(Feed feed);

    boolean isNetworkAvailable();

    void showFeedSaved(Feed feed);

    void showInviteDialog(String msgId, String senderName, long timeStamp, String message, List<String> pages);

    void resendFeed(Feed feed);

    boolean isReadOnly();

    void showMemberPicker(String binderId, List<String> userIds);

    void showAvatar(String url, PageResource resource);

    void showEditDialog(Feed feed, String groupId, List<String> pages);

    void dismissKeyboard();

    boolean isSelected(Member member);

    void clearInput();

    void bindBinder(UserBinder binder);

    /**
     * Takes the same pair of a sequence type name and a sequence number as setFeedRange.
     */
    void setAnchorSequence(String sequenceType, long sequence);

    void setActive(boolean active);

    void setForeground(boolean foreground);

    void onViewDestroyed();

    /**
     * The single flag chooses the direction of the reload: older feeds or not.
     */
    void reloadFeeds(boolean older);

    void reload();

    void setFeedRange(String sequenceType, long sequence);

    void loadFeedRange();

    boolean isFullyLoaded();

    boolean hasMore();

    boolean isMentionDisabled();

    boolean shouldShowHeader();

    boolean canSelectBinder();

    boolean interceptShare(String type, String label, String extra);

    void startRecord(String recordPath);

    void setFavorite(Feed feed, boolean favorite);

    void setCopyFiles(List<BinderFile> files);

    void setForwardTodo(TodoItem2 todo);

    void openFile(BinderFile file, Page page);

    void handleEntityAction(Feed feed, EntityBase target);

    void deletePageReply(Feed feed);

    void showFeedDetail(Feed feed);

    void showFeedMenu(Feed feed);

    void showMentionList(String fileName, List<Page> pages, boolean useAnnotation);

    void onMeetFeedAction(Feed feed, UserBinder meet);

    /**
     * The args, primary and meta parameters share their names with the fields of
     * PostBotCallbackTask's PostBackPayload.
     */
    void sendBotPostback(Feed feed, String args, String primary, String meta, String domainUrl);

    void linkBotAccount(Feed feed);

    void setDescription(String description);
}
