package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * C2: the dashboard's presenter fills the team (relations with their conversations) and the
 * transactions summary from the user's caches in the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final ShownDashboard view = new ShownDashboard();
    private final DashboardPresenter presenter = new DashboardPresenter();

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
        presenter.initialize(null);
    }

    @After
    public void stop() {
        presenter.detachView();
        presenter.cleanup();
    }

    @Test
    public void teamAndTransactionsComeFromTheUsersRelationsAndTransactionBoards() {
        presenter.attachView(view);
        HomeSession.idle();

        assertEquals(1, view.relations.size());
        RelationItem carol = view.relations.get(0);
        assertEquals("user-3", carol.getRelation().getUserId());
        assertNotNull(carol.getBinder());
        assertEquals("board-3", carol.getBinder().getBoardId());
        assertEquals(0, view.moreRelations);

        assertNotNull(view.data);
        assertEquals(1, view.data.allTransactions.size());
    }

    /**
     * What the presenter shows (the parts the test reads).
     */
    private static class ShownDashboard implements DashboardView {
        List<RelationItem> relations = new ArrayList<>();
        int moreRelations = -1;
        DashboardData data;

        @Override
        public void showRelations(List<RelationItem> items, int moreCount, int moreUnreadCount) {
            relations = new ArrayList<>(items);
            moreRelations = moreCount;
        }

        @Override
        public void showDashboard(DashboardData data) {
            this.data = data;
        }

        @Override
        public void refreshPresence() {
        }

        @Override
        public void updateProcessCounts(int total, int completed, int failed) {
        }

        @Override
        public void showConnectionStatus(int status) {
        }

        @Override
        public void refreshView() {
        }

        @Override
        public void showMeetList(List<UserBinder> meets) {
        }

        @Override
        public void addMeets(List<UserBinder> meets) {
        }

        @Override
        public void removeMeets(List<UserBinder> meets) {
        }

        @Override
        public void addUserBinders(List<UserBinder> meets) {
        }

        @Override
        public void showOngoingMeets(List<UserBinder> meets) {
        }

        @Override
        public void showProjectMeets(List<UserBinder> projects, int moreCount, int moreUnreadCount) {
        }

        @Override
        public void showLaunchProgress() {
        }

        @Override
        public void openMeet(String meetId) {
        }

        @Override
        public void showCallScreen(UserBinder meet) {
        }

        @Override
        public void setBinderItems(List<BinderItem> items) {
        }

        @Override
        public void addBinderItems(List<BinderItem> items) {
        }

        @Override
        public void removeBinderItems(List<BinderItem> items) {
        }

        @Override
        public void updateBinderItems(List<BinderItem> items) {
        }

        @Override
        public void setHasScheduledMeets(boolean visible) {
        }

        @Override
        public void showUserMeets(List<UserBinder> binders) {
        }

        @Override
        public void updateUserMeets(Collection<UserBinder> binders) {
        }

        @Override
        public void removeUserMeets(Collection<UserBinder> binders) {
        }

        @Override
        public void showQuickLinks(List<QuickLinkData> links) {
        }

        @Override
        public void addQuickLinks(List<QuickLinkData> links) {
        }

        @Override
        public void updateQuickLinks(List<QuickLinkData> links) {
        }

        @Override
        public void removeQuickLinks(List<Feed> feeds) {
        }

        @Override
        public void updateQuickLinkBoards(Collection<UserBinder> boards) {
        }

        @Override
        public void showGeneralFeeds(List<GeneralFeedData> feeds) {
        }

        @Override
        public void addGeneralFeeds(List<GeneralFeedData> feeds) {
        }

        @Override
        public void updateGeneralFeeds(List<GeneralFeedData> feeds) {
        }

        @Override
        public void removeGeneralFeeds(List<Feed> feeds) {
        }

        @Override
        public void updateBoards(Collection<UserBinder> boards) {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }
}
