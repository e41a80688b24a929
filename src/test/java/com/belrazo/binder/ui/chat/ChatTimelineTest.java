package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.transaction.TransactionListFragment;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepwl.PaidHome;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * E2: the chat timeline of a conversation opened from the chats list: the empty state until the
 * first message (its sender's default avatar), the latest page, older
 * messages on a pull, the new-messages badge while scrolled up (not for my own new items), and the banner of active
 * transactions (the member requests' banner: MemberRequestsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTimelineTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    /** Taps the chat of that name in the chats list; its chat tab. */
    private ChatFragment open(String name) throws Exception {
        home.device.tap(name);
        return ChatScreen.chatTab(home.device.top());
    }

    @Test
    public void theLatestPageShowsAndAPullLoadsTheOlderMessages() throws Exception {
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "message " + (i + 1);
        }
        ChatScreen.chat("Launch", texts);
        ChatFragment timeline = open("Launch");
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
    public void theEmptyStateGoesWithTheFirstMessage() throws Exception {
        ChatScreen.chat("Launch");
        ChatFragment timeline = open("Launch");
        assertEquals(1, ChatScreen.timeline(timeline).getHeaderViewsCount());

        ChatScreen.type(timeline, "hello");
        ChatScreen.tap(timeline, R.id.btn_send);
        assertEquals(0, ChatScreen.timeline(timeline).getHeaderViewsCount());
        assertEquals(Collections.singletonList("hello"), ChatScreen.rows(timeline));
        // the sender has no picture of her own: her avatar is the core's picture of her initials
        ListView list = ChatScreen.timeline(timeline);
        ChatListHelper.ViewHolder row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            row = tag instanceof ChatListHelper.ViewHolder
                    && "hello".contentEquals(((ChatListHelper.ViewHolder) tag).contentText.getText()) ? (ChatListHelper.ViewHolder) tag : row;
        }
        assertNotNull(((BitmapDrawable) row.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void aMessageArrivingWhileScrolledUpShowsTheNewMessagesBadge() throws Exception {
        String[] texts = new String[20];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "message " + (i + 1);
        }
        UserBinder chat = ChatScreen.chat("Launch", texts);
        ChatScreen.inviteBob(chat);
        ChatFragment timeline = open("Launch");
        View root = timeline.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = timeline.getView().findViewById(R.id.lv_chat_content_list);
        list.setSelection(0);
        root.layout(0, 0, 480, 800);
        View badge = timeline.getView().findViewById(R.id.new_message_badge_layout);

        // my own new item is no new message
        home.device.longPress("message 1");
        home.device.tap("Add a To-Do");
        assertEquals(View.GONE, badge.getVisibility());

        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "are you there?");
        HomeSession.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(timeline.getString(R.string._New_Messages, 1),
                ((TextView) timeline.getView().findViewById(R.id.new_message_badge)).getText().toString());

        badge.performClick();
        assertEquals(View.GONE, badge.getVisibility());
        List<String> rows = ChatScreen.rows(timeline);
        assertEquals("are you there?", rows.get(rows.size() - 1));
    }

    @Test
    public void theBannerCountsActiveTransactions() throws Exception {
        UserBinder chat = ChatScreen.chat("Loans", "hello");
        ChatScreen.inviteBob(chat);
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Car loan").put("status", 10),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1"));
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Old lease").put("status", 30));
        ChatFragment timeline = open("Loans");

        View transactions = timeline.getView().findViewById(R.id.transaction_holder);
        assertEquals(View.VISIBLE, transactions.getVisibility());
        String banner = ((TextView) timeline.getView().findViewById(R.id.tv_transaction)).getText().toString();
        assertTrue(banner, banner.contains("1"));

        home.device.tap("transaction_holder");
        assertEquals(TransactionListFragment.class.getName(),
                home.device.top().getIntent().getStringExtra("primary_fragment_clazz"));
    }
}
