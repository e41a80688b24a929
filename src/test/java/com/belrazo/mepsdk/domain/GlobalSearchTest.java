package com.belrazo.mepsdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/**
 * F14 on the phone stand-in: a file found by the global search (the Conversations tab's search,
 * Files) opens its chat at the file's feed and then the file in the page viewer (OpenGlobalSearch's
 * pending item, opened once the chat has scrolled to the feed).
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aTappedFileHitOpensItsChatAtTheFileAndThenTheFile() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Launch", "Lunch at noon");
        ChatScreen.share(chat, "Budget.txt", "the numbers");
        ChatScreen.send(chat, "Later message");
        device.tap("menu_timeline_search");
        device.type("search_src_text", "budget");
        device.enter("search_src_text");
        device.tap("Files");

        device.tap("Budget.txt");
        assertTrue(device.screen(), device.top() instanceof PagerActivity);
        BinderFileVO file = Parcels.unwrap(device.top().getIntent().getParcelableExtra("entity"));
        assertEquals("Budget.txt", file.toBinderFile().getName());
        assertEquals(chat.getBoardId(), file.getObjectId());
        device.back();
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
    }
}
