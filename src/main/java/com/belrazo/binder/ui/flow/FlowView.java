/*
 * Declares what a presenter calls on a feed screen: loading and refresh indicators, messages and
 * errors, showing the binder with its notes and media, and adding, inserting, appending, removing
 * or clearing feeds. It also covers empty states, attachments and closing or retrying the screen,
 * and extends BaseView.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

public interface FlowView extends BaseView {
    void setRefreshing(boolean isRefreshing);

    void showLoadingView();

    void hideLoading();

    void showMessage(String message);

    void showError(int errorCode, String message);

    void showNetworkError();

    void showBinder(BinderFlow binder);

    void showEmptyState();

    void showNotes(List<Member> notes);

    void showMedia(List<Bot> media);

    /**
     * Add feeds
     */
    void showFeeds(List<Feed> feeds);

    /**
     * Insert feeds
     *
     * @param feeds the feeds to insert
     */
    void insertFeeds(List<Feed> feeds);

    /**
     * Append feeds
     *
     * @param feeds the feeds to append
     */
    void appendFeeds(List<Feed> feeds);

    /**
     * Clear all of feed list.
     */
    void clearFeeds();

    void hideEmptyView();

    void showAttachment(final BinderFile attachment);

    void finishView();

    void onClose();

    void onRetry();

    void removeFeeds(List<Feed> feeds);
}
