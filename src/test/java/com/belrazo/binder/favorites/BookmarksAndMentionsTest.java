package com.belrazo.binder.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFavoriteInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * I2: the bookmarks list (FavoriteListFragment) shows the messages the user bookmarked in any
 * conversation, opens one in its conversation and removes one; the mentions list (MentionsFragment)
 * shows the messages that mention the user, across conversations and in one conversation, where a
 * tapped mention goes back to the conversation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndMentionsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private UserBinder chat;
    private final List<ActionPayload> posted = new ArrayList<>();

    @Subscribe
    public void onPayload(ActionPayload payload) {
        posted.add(payload);
    }

    @Before
    public void start() {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn("alice@example.com", "alice-pass");
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Launch", HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        chat = (UserBinder) created.get(0);
    }

    @After
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BinderAppManager.getInstance().cleanup(true);
    }

    /** Sends the messages to the chat and answers its feeds, oldest first. */
    private List<Feed> send(List<String> mentioned, String... texts) {
        MemberRequestInteractorImpl messages = new MemberRequestInteractorImpl();
        messages.addBinderListener(new Board(chat.getBoardId()), null);
        for (String text : texts) {
            messages.addMembers(text, null, mentioned, null);
        }
        HomeSession.idle();
        List<Object> feeds = HomeSession.results();
        messages.loadAllBinders(HomeSession.<Collection<Feed>>into(feeds));
        HomeSession.idle();
        return new ArrayList<>((Collection<Feed>) feeds.get(0));
    }

    private static MXStackActivity open(Class<? extends Fragment> screen, Object entity) {
        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(entity));
        UiUtils.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, screen.getName(), args);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        return activity;
    }

    private static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        return list.getChildAt(position);
    }

    private static UserObjectVO me() {
        return UserObjectVO.from(SessionManager.getInstance().getCurrentUser());
    }

    @Test
    public void aBookmarkedMessageIsListedOpensInItsChatAndIsRemoved() {
        List<Feed> feeds = send(null, "Contract signed", "Lunch at noon");
        Feed contract = feeds.get(feeds.size() - 2);
        new MemberRequestInteractorImpl().setStarred(contract, true, null);
        HomeSession.idle();

        MXStackActivity bookmarks = open(FavoriteListFragment.class, me());
        ListView list = bookmarks.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString().endsWith("Contract signed"));

        list.performItemClick(row, 0, 0);
        Intent opened = Shadows.shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(contract.getFeedSequence(), opened.getBundleExtra("primary_fragment_args").getLong("feed_sequence"));

        row.findViewById(R.id.indicator).performClick();
        HomeSession.idle();
        assertEquals(0, list.getAdapter().getCount());
        BinderFavoriteInteractor inChat = new BinderFavoriteInteractor();
        inChat.bind(new Board(chat.getBoardId()), null);
        List<Object> left = HomeSession.results();
        inChat.subscribe4(HomeSession.<List<Feed>>into(left));
        HomeSession.idle();
        assertTrue(((List<?>) left.get(0)).isEmpty());
        inChat.cleanup();
    }

    @Test
    public void aMessageMentioningTheUserIsListedOverallAndInItsChat() {
        InviteesVO bob = new InviteesVO();
        bob.setUserIds(Collections.singletonList("user-2"));
        new BinderInteractorImpl().inviteMembers(chat, bob, 200, null, false, false, null);
        HomeSession.idle();
        send(Collections.singletonList("user-2"), "@Bob please check the draft");
        send(null, "Nobody is mentioned here");
        SessionManager.getInstance().logout(null, null);
        HomeSession.idle();
        session.signIn("bob@example.com", "bob-pass");

        MXStackActivity mentions = open(MentionsFragment.class, me());
        ExpandableListView list = mentions.findViewById(android.R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        BinderObjectVO board = new BinderObjectVO();
        board.setObjectId(chat.getBoardId());
        mentions = open(MentionsFragment.class, board);
        list = mentions.findViewById(android.R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        EventBus.getDefault().register(this);
        list.expandGroup(0);
        View child = row(list, 1);
        assertTrue(((TextView) child.findViewById(R.id.content)).getText().toString().contains("please check"));
        list.performItemClick(child, 1, 0);
        assertTrue(mentions.isFinishing());
        assertEquals(1, posted.size());
        assertEquals(128, posted.get(0).getType());
    }
}
