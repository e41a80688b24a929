package com.belrazo.mepsdk.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.meet.model.Meet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * C3: the chats list as its presenter loads it from the user's binders in the stand-in, and the
 * row actions that change a binder there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final ShownChats view = new ShownChats();
    private ChatListPresenter presenter;
    private UserBinder plans;

    @Before
    public void signIn() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Plans", HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        plans = (UserBinder) created.get(0);
        presenter = new ChatListPresenter();
    }

    @After
    public void stop() {
        presenter.destroy();
    }

    private ChatItem shown(String boardId) {
        for (BinderItem item : view.items) {
            if (boardId.equals(item.getBinder().getBoardId())) {
                return (ChatItem) item;
            }
        }
        return null;
    }

    @Test
    public void listShowsTheUsersChatsAndAStarredChatIsStarredOnTheServer() {
        presenter.attachView(view);
        HomeSession.idle();

        assertNotNull(shown("board-3"));
        ChatItem item = shown(plans.getBoardId());
        assertNotNull(item);
        assertEquals("Plans", item.getDisplayName());
        assertFalse(item.getBinder().isFavorite());

        presenter.starChat(item);
        HomeSession.idle();
        assertTrue(item.getBinder().isFavorite());
        presenter.unstarChat(item);
        HomeSession.idle();
        assertFalse(item.getBinder().isFavorite());
    }

    @Test
    public void aNewBinderReachesTheShownListAndSearchMatchesLocalChatsByName() {
        presenter.attachView(view);
        HomeSession.idle();
        int before = view.items.size();

        new BinderInteractorImpl().createBinder("Budget", null);
        HomeSession.idle();
        assertEquals(before + 1, view.items.size());

        presenter.searchMembers("bud", false);
        HomeSession.idle();
        assertEquals(1, view.localMatches.size());
        assertEquals("Budget", view.localMatches.get(0).getDisplayName());
    }

    /**
     * What the presenter shows.
     */
    private static class ShownChats implements ChatsView {
        List<BinderItem> items = new ArrayList<>();
        List<BinderItem> localMatches = new ArrayList<>();

        @Override
        public void showItems(List<BinderItem> items) {
            this.items = items;
        }

        @Override
        public void showSearchResults(List<BinderItem> local, List<BinderItem> remote) {
            localMatches = local;
        }

        @Override
        public void appendSearchResults(List<BinderItem> local, List<BinderItem> remote) {
        }

        @Override
        public void setUnreadCount(int count) {
        }

        @Override
        public void showError(String message) {
        }

        @Override
        public void showMeetError(String message) {
        }

        @Override
        public void showWarning(String message) {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void openCallScreen(Meet meet, Bundle extras) {
        }
    }
}
