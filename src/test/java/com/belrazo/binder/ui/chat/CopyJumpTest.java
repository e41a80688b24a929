/*
 * Two tests drive the chat screens through the rule's device, tapping and long-pressing labels as
 * they appear on screen. The first seeds two chats and a file shared in Launch, copies the file to
 * Archive and checks that Jump leaves a chat activity showing Archive's message. The second makes
 * a to-do from a message, long-presses the to-do's row to reach its Copy to, and then finds the
 * to-do in Archive's to-do list. Each tap acts on whatever screen the step before left on top, so
 * the steps only work in this order.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * E6 on the phone stand-in: a file of a chat copied to another conversation (its Copy to, the
 * conversation, Copy here) asks whether to jump there; Jump opens that conversation. A to-do's
 * Copy to puts the to-do in the picked conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyJumpTest {
    /**
     * The rule supplies the signed-in device that both tests drive.
     */
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void jumpAfterACopyOpensTheConversationCopiedTo() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.chat("Archive", "see you there");
        ChatScreen.share(chat, "notes.txt", "some notes");
        device.tap("Launch");
        // The long press opens the file's menu; Copy to, the chat's name and Copy here then walk
        // the picker to the copy.
        device.longPress("notes.txt");
        device.tap("Copy to");
        device.tap("Archive");
        device.tap("Copy here");
        device.tap("Jump");
        String screen = device.screen();
        // Both checks are needed: the top activity must be a chat, and its text must include
        // Archive's only seeded message, so a jump back into Launch fails.
        assertTrue(screen, device.top() instanceof OpenChat.ChatActivity && screen.contains("\"see you there\""));
    }

    @Test
    public void aToDosCopyToPutsItInThePickedConversation() throws Exception {
        Device device = home.device;
        ChatScreen.chat("Launch", "Sign the lease");
        ChatScreen.chat("Archive", "see you there");
        device.tap("Launch");
        device.longPress("Sign the lease");
        device.tap("Add a To-Do");
        ListView timeline = device.top().findViewById(R.id.lv_chat_content_list);
        // Only the rows on screen are scanned; the item position is the first visible position
        // plus the child index, so getItemAtPosition and getChildAt refer to the same row.
        for (int i = 0; i < timeline.getChildCount(); i++) {
            Object row = timeline.getItemAtPosition(timeline.getFirstVisiblePosition() + i);
            // A row holding a DecoratedFeed of type 11 is long-pressed, which opens the menu that
            // the Copy to tap below comes from.
            if (row instanceof DecoratedFeed && ((DecoratedFeed) row).getType() == 11) {
                timeline.getChildAt(i).performLongClick();
            }
        }
        // clock(0) lets the long press's pending work run before the menu is tapped.
        device.clock(0);
        device.tap("Copy to");
        device.tap("Archive");
        assertEquals("Forwarded successfully", ShadowToast.getTextOfLatestToast());
        // the share tip, then the chat
        device.back();
        device.back();
        device.tap("Archive");
        // btn_todo is tapped by its id name to open the Archive chat's to-dos.
        device.tap("btn_todo");
        assertTrue(device.screen(), device.screen().contains("TextView \"Sign the lease\""));
    }
}
