package com.belrazo.binder.selectbinder;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.filebrowser.DeviceDrive;
import com.belrazo.binder.ui.chat.ChatListHelper;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * I4 on the phone stand-in: a file of a chat is copied to another conversation picked in the binder
 * picker (SelectBinderFragment, which the file's "Copy to" opens), into the folder picked next.
 * E13: the chat's plus "Binders" imports a file of another conversation picked in the same picker
 * (event 121, which ConversationEventRouter copies into the chat).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectBinderTest {
    private Device device;

    @After
    public void switchOff() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** Long-presses the timeline row showing this text. */
    private void longPress(String text) throws Exception {
        ListView timeline = device.top().findViewById(R.id.lv_chat_content_list);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View row = timeline.getChildAt(i);
            if (row.getTag() instanceof ChatListHelper.ViewHolder
                    && text.equals(((ChatListHelper.ViewHolder) row.getTag()).contentText.getText().toString())) {
                row.performLongClick();
                device.clock(0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Alice (org paid) signs in, starts a conversation with Bob and imports this file from the phone's
     * drive into her chat with Carol.
     */
    private void bobsChatAndCarolsDriveFile(String name) throws Exception {
        try (FileWriter out = new FileWriter(new File(DeviceDrive.folder(), name))) {
            out.write("%PDF-1.4 " + name);
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        device.tap("menu_timeline_plus");
        device.tap("New conversation");
        device.tap("Bob");
        // the share tip's bubble is open: Back closes it, then the chat
        device.back();
        device.back();
        device.tap("Carol Client");
        addMenu();
        device.tap("Dropbox");
        device.tap(name);
        device.tap("Import");
        device.tap("OK");
    }

    /** Opens the chat's add menu, scrolled to its end. */
    private void addMenu() throws Exception {
        device.tap("iv_addbutton");
        RecyclerView entries = device.top().findViewById(R.id.add_file_recyclerView);
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        device.clock(0);
    }

    @Test
    public void aFileOfTheChatIsCopiedToTheConversationPicked() throws Exception {
        bobsChatAndCarolsDriveFile("q3.pdf");
        device.back();

        longPress("q3.pdf");
        device.tap("Copy to");
        assertTrue(device.screen(), device.top() instanceof MXStackActivity);
        device.tap("Bob Builder");
        // the folder picker's Back goes back to the conversations, not out of the picker
        device.tap("btn_left_text");
        device.tap("Bob Builder");
        device.tap("Copy here");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        // the chat, back in front when the copy is done, asks whether to jump to Bob's: not now
        device.tap("No");
        // Back closes the add menu, then the chat
        device.back();
        device.back();
        device.tap("Bob Builder");
        device.tap("Files");
        assertTrue(device.screen(), device.screen().contains("q3.pdf"));
    }

    @Test
    public void theChatsPlusImportsAFileOfAnotherConversation() throws Exception {
        bobsChatAndCarolsDriveFile("q4.pdf");
        // Back to the conversations; Bob's chat imports the file from Carol's
        device.back();
        device.back();
        device.back();
        device.tap("Bob Builder");
        addMenu();
        device.tap("Binders");
        device.tap("Carol Client");
        device.tap("q4.pdf");
        device.tap("Import");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        device.back();
        assertTrue("the file's message: " + device.screen(), device.screen().contains("\"q4.pdf\""));
        device.tap("Files");
        assertTrue(device.screen(), device.screen().contains("q4.pdf"));
    }
}
