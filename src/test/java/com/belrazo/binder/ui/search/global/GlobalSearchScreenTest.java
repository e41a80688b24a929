package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F14 on the phone stand-in: the global search (the Conversations tab's search): a submitted query
 * lists the matching messages of the user's conversations from the server's search, a tapped hit
 * opens its conversation at the message, and a conversation picked on the filter screen (through
 * the conversation picker, titled Shared In) narrows the search to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchScreenTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void logInAsAlice() throws Exception {
        device = home.device;
        ChatScreen.chat("Launch", "The quarterly Budget draft is ready", "Lunch at noon");
        ChatScreen.chat("Finance", "Budget review on Friday");
    }

    private RecyclerView search(String query) throws Exception {
        device.tap("menu_timeline_search");
        device.type("search_src_text", query);
        device.enter("search_src_text");
        return results();
    }

    private RecyclerView results() {
        return device.top().findViewById(R.id.search_result_recyclerview);
    }

    @Test
    public void aSubmittedQueryListsTheMatchingMessageAndATapOpensItsChatThere() throws Exception {
        RecyclerView results = search("quarterly");
        // the filter header, then the one message that holds the word
        assertEquals(2, results.getAdapter().getItemCount());
        View hit = results.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(((TextView) hit.findViewById(R.id.tv_content)).getText().toString().contains("Budget"));
        // sent just now: today's time
        String time = ((TextView) hit.findViewById(R.id.tv_time)).getText().toString();
        assertTrue(time, time.equals(RelativeDateFormatter.formatTimeOrDate(System.currentTimeMillis()))
                || time.equals(RelativeDateFormatter.formatTimeOrDate(System.currentTimeMillis() - 60_000)));
        // the filter's Shared By opens the contacts picker once: one Back closes it, a second the filter
        device.tap("tv_filter");
        device.tap("Shared By");
        assertTrue(device.screen(), device.top() instanceof InviteActivity);
        device.back();
        device.back();

        device.tap("The quarterly Budget draft is ready");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        // the chat's first message, after its creation feed
        assertEquals(2L, device.top().getIntent().getBundleExtra("primary_fragment_args").getLong("entity_sequence"));
    }

    @Test
    public void aConversationPickedOnTheFilterScreenNarrowsTheSearch() throws Exception {
        assertEquals(3, search("budget").getAdapter().getItemCount());

        device.tap("tv_filter");
        String filters = device.screen();
        assertTrue(filters, filters.contains("\"Filter\"") && filters.contains("\"Any Date\"")
                && filters.contains("\"Any Channel\""));
        device.tap("layout_shared_in");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Shared In\""));
        device.tap("Finance");
        device.tap("action_view_add");
        assertEquals("Finance", ((TextView) device.top().findViewById(R.id.tv_shared_in)).getText().toString());
        device.tap("btn_apply");

        RecyclerView results = results();
        assertEquals(2, results.getAdapter().getItemCount());
        assertTrue(((TextView) results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content))
                .getText().toString().contains("review"));
    }

    /** A hit whose text has a letter longer in lower case (the dotted capital I of İzmir) marks just the word. */
    @Test
    public void aHitWithADottedCapitalIMarksTheWord() throws Exception {
        ChatScreen.chat("Trips", "Flights to İzmir");
        RecyclerView results = search("mir");
        TextView content = results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("mir", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
    }

    @Test
    public void aRecentSearchsDeleteWordDeletesItWithoutSearching() throws Exception {
        search("quarterly");
        device.back();
        device.tap("menu_timeline_search");
        assertTrue(device.screen(), device.screen().contains("\"quarterly\""));
        device.tap("Delete");
        assertFalse(device.screen(), device.screen().contains("quarterly"));
    }
}
