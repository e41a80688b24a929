package com.belrazo.binder.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.chat.ChatListHelper;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * I2 on the phone stand-in: the Account tab's Bookmarks lists the messages alice bookmarked in any
 * conversation (long press on the message, Bookmark) and opens one in its conversation, and its back
 * arrow leaves it; its Mentions opens the list of the messages that mention her.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndMentionsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    /** Long-presses the timeline row showing this text. */
    private void longPress(String text) throws Exception {
        ListView timeline = home.device.top().findViewById(R.id.lv_chat_content_list);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View row = timeline.getChildAt(i);
            if (row.getTag() instanceof ChatListHelper.ViewHolder
                    && text.equals(((ChatListHelper.ViewHolder) row.getTag()).contentText.getText().toString())) {
                row.performLongClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The menu's bookmark labels: the thread's (112/116), then the message's own (110). */
    private static List<String> bookmarks() {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            String label = String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle());
            if (label.endsWith("ookmark")) {
                labels.add(label);
            }
        }
        return labels;
    }

    @Test
    public void aBookmarkedMessageIsListedAndOpensInItsChat() throws Exception {
        Device device = home.device;
        device.tap("Carol Client");
        device.type("et_input", "Contract signed");
        device.tap("btn_send");
        longPress("Contract signed");
        device.clock(0);
        // the message's own Bookmark, below its thread's
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = menu.getChildCount() - 1; i >= 0; i--) {
            if ("Bookmark".equals(String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                break;
            }
        }
        device.clock(0);
        // the thread's Bookmark, the first, keeps the message in its flow; the next hold offers to remove it
        device.longPress("Contract signed");
        device.tap("Bookmark");
        // a reply in its thread keeps the bookmark
        device.longPress("Contract signed");
        device.tap("Reply");
        device.type("et_msg_input", "Sent to the bank");
        device.tap("btn_send");
        device.back();
        device.longPress("Contract signed");
        assertEquals(device.screen(), Arrays.asList("Remove bookmark", "Remove bookmark"), bookmarks());
        device.tap("Remove bookmark");
        device.longPress("Contract signed");
        assertEquals(device.screen(), Arrays.asList("Bookmark", "Remove bookmark"), bookmarks());
        device.back();
        // the share tip's bubble is open: Back closes it, then the chat
        device.back();
        device.back();

        device.tap("Account");
        device.tap("Bookmarks");
        // the bar's back arrow leaves the list
        device.tap("btn_left_image");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
        device.tap("Bookmarks");
        assertTrue(device.screen(), device.screen().contains("\"Bookmarks\""));
        ListView list = device.top().findViewById(android.R.id.list);
        assertNotNull(device.screen(), list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(device.screen(), ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString()
                .endsWith("Contract signed"));
        assertTrue(device.screen(), device.screen().contains("\"Alice  \u2022  Carol Client\""));
        device.tap("Contract signed");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
    }

    @Test
    public void theMentionsListOpens() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("Mentions");
        assertTrue(device.screen(), device.screen().contains("\"Mentions\""));
        assertNotNull(device.screen(), device.top().findViewById(android.R.id.list));
    }
}
