/*
 * Declares every section the dashboard presenter can draw: relations, connection and process
 * status, transaction tiles, meets, live chat channels, service requests, quick links and general
 * feeds. Most sections have a full-replace call plus incremental add, update and remove calls.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * What the dashboard presenter shows: the user's team (relations), meets, projects, ACD channels,
 * service requests, transactions, quick links and general feeds.
 */
public interface DashboardView extends BaseView {

    /**
     * Along with the relation rows come two extra counts, moreCount and moreUnreadCount, which
     * projects also receive.
     */
    void showRelations(List<RelationItem> relations, int moreCount, int moreUnreadCount);

    void refreshPresence();

    /**
     * Three counts, total, completed and failed, passed together so the view can show progress
     * from one call.
     */
    void updateProcessCounts(int total, int completed, int failed);

    void showConnectionStatus(int status);

    /**
     * Receives the grouped DashboardData tiles in one object.
     */
    void showDashboard(DashboardData data);

    void refreshView();

    // meets: the upcoming ones, the started ones, the standalone projects

    void showMeetList(List<UserBinder> meets);

    void addMeets(List<UserBinder> meets);

    void removeMeets(List<UserBinder> meets);

    void addUserBinders(List<UserBinder> meets);

    void showOngoingMeets(List<UserBinder> meets);

    void showProjectMeets(List<UserBinder> projects, int moreCount, int moreUnreadCount);

    void showLaunchProgress();

    void openMeet(String meetId);

    void showCallScreen(UserBinder meet);

    // ACD channels

    void setBinderItems(List<BinderItem> items);

    /**
     * Incremental changes to the live chat channels; setBinderItems replaces them.
     */
    void addBinderItems(List<BinderItem> items);

    void removeBinderItems(List<BinderItem> items);

    void updateBinderItems(List<BinderItem> items);

    // service requests

    void setHasScheduledMeets(boolean visible);

    void showUserMeets(List<UserBinder> binders);

    /**
     * Takes a Collection, not a List, so the order of these binders has no meaning.
     */
    void updateUserMeets(Collection<UserBinder> binders);

    void removeUserMeets(Collection<UserBinder> binders);

    // quick links

    void showQuickLinks(List<QuickLinkData> links);

    void addQuickLinks(List<QuickLinkData> links);

    void updateQuickLinks(List<QuickLinkData> links);

    /**
     * Removals take raw Feed objects, not the data wrappers, so the view matches them by feed, as
     * GeneralFeedAdapter.updateFeedItems does by id.
     */
    void removeQuickLinks(List<Feed> feeds);

    void updateQuickLinkBoards(Collection<UserBinder> boards);

    // general feeds

    void showGeneralFeeds(List<GeneralFeedData> feeds);

    void addGeneralFeeds(List<GeneralFeedData> feeds);

    void updateGeneralFeeds(List<GeneralFeedData> feeds);

    /**
     * Same pattern as removeQuickLinks: matched by Feed, not by GeneralFeedData.
     */
    void removeGeneralFeeds(List<Feed> feeds);

    /**
     * Lets the view refresh whatever it shows from these boards, for example unread counts.
     */
    void updateBoards(Collection<UserBinder> boards);
}
