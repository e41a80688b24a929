package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.transaction.TransactionListFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * E2: the chat timeline of a conversation opened from the chats list: the empty state until the
 * first message, the latest page, older
 * messages on a pull, the new-messages badge while scrolled up, and the banners of active
 * transactions and member requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTimelineTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void theLatestPageShowsAndAPullLoadsTheOlderMessages() throws Exception {
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "message " + (i + 1);
        }
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(ChatScreen.chat("Launch", texts)));
        List<String> rows = ChatScreen.rows(timeline);
        assertEquals(20, rows.size());
        assertEquals("message 6", rows.get(0));
        assertEquals("message 25", rows.get(19));

        SwipeRefreshLayout pull = timeline.getView().findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        HomeSession.idle();
        rows = ChatScreen.rows(timeline);
        assertEquals(25, rows.size());
        assertEquals("message 1", rows.get(0));
    }

    @Test
    public void theEmptyStateGoesWithTheFirstMessage() {
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(ChatScreen.chat("Launch")));
        assertEquals(1, ChatScreen.timeline(timeline).getHeaderViewsCount());

        ChatScreen.type(timeline, "hello");
        ChatScreen.tap(timeline, R.id.btn_send);
        assertEquals(0, ChatScreen.timeline(timeline).getHeaderViewsCount());
        assertEquals(Collections.singletonList("hello"), ChatScreen.rows(timeline));
    }

    @Test
    public void aMessageArrivingWhileScrolledUpShowsTheNewMessagesBadge() throws Exception {
        String[] texts = new String[20];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "message " + (i + 1);
        }
        UserBinder chat = ChatScreen.chat("Launch", texts);
        ChatScreen.inviteBob(chat);
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        View root = timeline.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = timeline.getView().findViewById(R.id.lv_chat_content_list);
        list.setSelection(0);
        root.layout(0, 0, 480, 800);

        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "are you there?");
        HomeSession.idle();
        View badge = timeline.getView().findViewById(R.id.new_message_badge_layout);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(timeline.getString(R.string._New_Messages, 1),
                ((TextView) timeline.getView().findViewById(R.id.new_message_badge)).getText().toString());

        badge.performClick();
        assertEquals(View.GONE, badge.getVisibility());
        List<String> rows = ChatScreen.rows(timeline);
        assertEquals("are you there?", rows.get(rows.size() - 1));
    }

    @Test
    public void theBannersCountActiveTransactionsAndMemberRequests() throws Exception {
        UserBinder chat = ChatScreen.chat("Loans", "hello");
        ChatScreen.inviteBob(chat);
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Car loan").put("status", 10),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1"));
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Old lease").put("status", 30));
        MxBinderSdkCoreWrapper.addMemberRequest(chat.getBoardId(), "user-2", "user-3");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        View transactions = timeline.getView().findViewById(R.id.transaction_holder);
        assertEquals(View.VISIBLE, transactions.getVisibility());
        String banner = ((TextView) timeline.getView().findViewById(R.id.tv_transaction)).getText().toString();
        assertTrue(banner, banner.contains("1"));
        assertEquals(View.VISIBLE, timeline.getView().findViewById(R.id.pending_invites_holder).getVisibility());

        transactions.performClick();
        assertEquals(TransactionListFragment.class.getName(), ChatScreen.startedScreen());
        timeline.getView().findViewById(R.id.pending_invites_holder).performClick();
        assertEquals(MemberRequestsFragment.class.getName(), ChatScreen.startedScreen());
    }
}
