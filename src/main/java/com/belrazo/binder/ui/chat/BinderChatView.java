/*
 * Declares the callbacks a chat presenter uses to drive the chat screen. Every method returns
 * nothing except isAtBottom, which reports the list's scroll position back to the caller.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import java.util.List;

/**
 * Contract for the chat screen. It covers board and member details, the feed list, input and
 * loading state, unread and online counters, and warning and error reporting. Feeds reach the
 * list through setListItems (the first load), onFeedsLoaded (an older page), onMessagesSent,
 * onFeedsUpdated and onFeedsDeleted; every method pushes state into the screen.
 */
public interface BinderChatView extends BaseView {
    void scrollToBottom();

    void setListItems(List<Feed> items);

    /**
     * Each page comes with two flags, refresh and hasPendingMessage; how they change the list is
     * left to the implementer.
     */
    void onFeedsLoaded(List<Feed> feeds, boolean refresh, boolean hasPendingMessage);

    void onMessagesSent(List<Feed> feeds, boolean autoScroll);

    void onFeedsUpdated(List<Feed> feeds);

    void onFeedsDeleted(List<Feed> deletedFeeds);

    void onRefreshComplete();

    /**
     * Takes an EntityBase rather than a Feed, so the scroll target may be any entity subtype;
     * loadMore is passed along with it.
     */
    void scrollToFeed(EntityBase feed, boolean loadMore);

    /**
     * Scrolls by a raw long time value instead of by a feed object.
     */
    void scrollToTime(long time);

    void setPendingFeed(Feed feed);

    void refreshAdapter();

    void updateFeedItem(DecoratedFeed decoratedFeed);

    /**
     * The blank flag travels with the board, so one call can update the board and say whether the
     * screen should show it as empty.
     */
    void updateBoard(Board board, boolean blank);

    void showBinderHeader(Board binder);

    /**
     * Three independent flags: the implementer receives each state separately rather than a single
     * combined mode.
     */
    void updateMessagingState(boolean enabled, boolean deactivated, boolean suspended);

    /**
     * A visibility flag is sent beside the count, so a nonzero count can still be hidden.
     */
    void updateNewMessageCount(boolean isShow, int count);

    void updateTransactionCount(int count);

    void updatePendingInvites(int count);

    void showPendingDocuments(int pendingDocumentsCount);

    void showBanner();

    void hideTipView();

    void onUserRelationPending(boolean isPending);

    void onMemberChanged(BoardInteractor3.MemberEntry member);

    void onMemberAdded(Member actor, long timestamp);

    void updateMembers(List<Bot> bots);

    void updateUsers(List<Member> members);

    void startRecording(Feed recordingFeed);

    /**
     * This is the only method in the contract that answers the caller.
     */
    boolean isAtBottom();

    /**
     * The type code and the binders string are passed through as given; their meaning is left to
     * the implementer.
     */
    void checkPagesReady(int type, String binders);

    void checkResourcesReady(int type, String binders);

    void shareFeed(Feed feed, String type, String label, String extra);

    void shareFile(BinderFile file, List<Page> pages, String type, String label, String extra);

    void openFile(String url, String binderId, BinderFile binder);

    void openUrl(String url);

    void openEmailBinder(String binderId);

    void onBinderSelected(int binderAction, UserBinder binder);

    void onCopyFinished(UserBinder binder, boolean inBackground);

    void showCopyFailed();

    void onMoveSuccess(UserBinder binder);

    void onMoveFailed();

    void onTransferDone(UserBinder binder, boolean success);

    void onResendInvitation(View v);

    void onInputClosed();

    /**
     * Only the numeric error code reaches the dialog, with no message text.
     */
    void showReloadFailedDialog(int errorCode);
}
