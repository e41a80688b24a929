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

import java.util.List;

/**
 * Contract for the chat screen. It covers board and member details, the feed list, input and
 * loading state, unread and online counters, and warning and error reporting. Feeds can reach the
 * list through setFeeds, setListItems, appendFeeds and updateFeeds. isListEmpty is the only query
 * here; every other method pushes state into the screen.
 */
public interface BinderChatView extends BaseView {
    void showBoardInfo(Board Board);

    void showMemberList();

    void showWarning(int errorCode, String errorMsg);

    void showErrorMessage(int errorCode, String errorMsg);

    void setMemberTimestamp(Member member, long ts);

    void onBinderRemoved();

    void bindBinder(UserBinder binder);

    void setBinderEnabled(UserBinder binder, boolean enabled);

    void setBoardEnabled(Board board, boolean enabled);

    void clearInput();

    void setInputVisibility(boolean inputVisible, boolean hintVisible, boolean actionsVisible);

    void setActionView(View actionView);

    void refreshMenu();

    void setProgress(int progress);

    void hideLoading();

    void setUnreadCount(int unreadCount);

    void setOnlineStatus(boolean isOnline, int pendingRequests);

    void showDownload(String fileName, String mimeType, BinderFile binderFile);

    void hideKeyboard();

    void setFeeds(List<Feed> items, boolean replace);

    void appendFeeds(List<Feed> items, boolean isDeleted, boolean scrollToBottom);

    void updateFeeds(List<Feed> items);

    void setTitleCount(int count);

    boolean isListEmpty();

    void setListItems(List<Feed> items);

    void setEntity(EntityBase entity, boolean b);

    void showTitle(String title);

    void showBots(List<Bot> items);

    void showMembers(List<Member> members);

    void updateBinder(UserBinder binder, boolean isVisible);

    void updateMemberEntry(BoardInteractor3.MemberEntry memberEntry);

    void setLoading(boolean loading);

    void showErrorDialog(int desc, String errMsg);

    void showPendingFeeds(List<Feed> pendingFeeds);

    void showBinderState(int state, UserBinder binder);

    void scrollToBottom();

    void showHint(final String text);

    void showFileDialog(BinderFile file, List<Page> vpages, String mimeType, String title, String errMsg);

    void showRetry();

    void showFeedActions(Feed feed);

    void showFeedMenu(Feed feed);

    void showFeedPreview(Feed feed, String notPassType, String errTitle, String errMsg);

    void setPinned(int pinnedFilter);
}
