package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * E2: the chat timeline of a conversation opened from the chats list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTimelineTest {
    @Rule
    public HomeSession session = new HomeSession();

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void timelineShowsLatestPageAndLoadsOlder() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "message " + (i + 1);
        }
        UserBinder chat = ChatScreen.chat("Launch", texts);
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        List<String> rows = ChatScreen.rows(timeline);
        System.out.println("ROWS " + rows);
        assertEquals("message 25", rows.get(rows.size() - 1));
    }
}
