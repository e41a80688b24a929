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
 * first message (its sender's default avatar), the latest page (opened at its end), older
 * messages on a pull, new messages followed at the end and badged while scrolled up (not my own new items; the badge's
 * tap goes to the end), those since the last visit under the unread line (the unread badge's tap goes to it, past
 * the first page too; a mail counts among them), and the banner of active transactions (the member requests'
 * banner: MemberRequestsTest).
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
        // the chat opens at its latest message
        assertTrue(home.device.screen(), home.device.screen().contains("\"message 25\""));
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
    public void newMessagesAreFollowedAtTheEndAndBadgedWhileScrolledUp() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(chat);
        ChatFragment timeline = open("Launch");
        ListView list = ChatScreen.timeline(timeline);
        View badge = timeline.getView().findViewById(R.id.new_message_badge_layout);
        // at the end of the chat, the list follows Bob's new messages
        for (int i = 1; i <= 12; i++) {
            MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "news " + i);
        }
        home.device.clock(0);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        assertEquals(View.GONE, badge.getVisibility());

        list.setSelection(0);
        home.device.clock(0);
        // my own new item is no new message
        home.device.longPress("hello");
        home.device.tap("Add a To-Do");
        assertEquals(View.GONE, badge.getVisibility());

        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "are you there?");
        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "hello?");
        home.device.clock(0);
        assertEquals(timeline.getString(R.string._New_Messages, 2),
                ((TextView) timeline.getView().findViewById(R.id.new_message_badge)).getText().toString());

        home.device.tap("new_message_badge_layout");
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    @Test
    public void messagesSinceTheLastVisitReadUnderTheUnreadLine() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(chat);
        open("Launch");
        // the share tip's bubble is open: Back closes it, then the chat
        home.device.back();
        home.device.back();
        home.device.clock(1000);
        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "are you there?");
        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", "hello?");
        home.device.clock(0);

        open("Launch");
        String screen = home.device.screen();
        assertTrue(screen, screen.contains("\"2 unread messages\""));
        assertTrue(screen, screen.indexOf("\"hello\"") < screen.indexOf("\"2 unread messages\"")
                && screen.indexOf("\"2 unread messages\"") < screen.indexOf("\"are you there?\""));
    }

    @Test
    public void theUnreadBadgeGoesToTheUnreadLinePastTheFirstPage() throws Exception {
        // Carol's chat never opened, then opened before: more unread messages than the chat first shows
        for (int unread : new int[]{30, 25}) {
            for (int i = 1; i <= unread; i++) {
                MxBinderSdkCoreWrapper.peerSends("board-3", "user-3", "message " + i + " of " + unread);
            }
            home.device.clock(1000);
            open("Carol Client");
            if (unread == 30) {
                // the share tip's bubble is open: Back closes it
                home.device.back();
            }
            home.device.tap("unread_badge_layout");
            String screen = home.device.screen();
            String line = "\"" + unread + " unread messages\"";
            assertTrue(screen, screen.contains(line)
                    && screen.indexOf(line) < screen.indexOf("\"message 1 of " + unread + "\""));
            home.device.back();
        }
    }

    @Test
    public void aMailAmongTheUnreadMessagesCountsAsUnread() throws Exception {
        for (int i = 1; i <= 25; i++) {
            MxBinderSdkCoreWrapper.peerSends("board-3", "user-3", "message " + i);
            if (i == 12) {
                MxBinderSdkCoreWrapper.emailArrives("board-3@boards.example.com", "carol@example.com", "Signed form",
                        "Signed.");
            }
        }
        home.device.clock(1000);
        assertTrue(home.device.screen(), home.device.screen().contains("chat_unread ExUnreadBadgeTextView \"26\""));
        open("Carol Client");
        // the share tip's bubble is open: Back closes it
        home.device.back();
        assertTrue(home.device.screen(), home.device.screen().contains("unread_badge AppCompatTextView \"26 unread"));
        home.device.tap("unread_badge_layout");
        String screen = home.device.screen();
        assertTrue(screen, screen.contains("- FlexibleRichTextView \"26 unread messages\"")
                && screen.indexOf("\"26 unread messages\"") < screen.indexOf("\"message 1\""));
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
        TextView banner = timeline.getView().findViewById(R.id.tv_transaction);
        assertEquals("You have 1 active transaction", banner.getText().toString());
        // one started while the chat is open is counted too
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Boat loan"));
        home.device.clock(0);
        assertEquals("You have 2 active transactions", banner.getText().toString());

        home.device.tap("transaction_holder");
        assertEquals(TransactionListFragment.class.getName(),
                home.device.top().getIntent().getStringExtra("primary_fragment_clazz"));
    }
}
