package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.PaidHome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * E8 on the phone stand-in: a bot's message offers its buttons; a tap posts the button's values to the bot's
 * callback on the server ({domain}/board/{id}/callback/{sequence}) with the signed-in user's cookie. The message
 * row is headed by the bot's name. A bot's Link account opens that bot's link page in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BotActionsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aBotButtonPostsItsValuesToTheBotCallback() throws Exception {
        UserBinder chat = ChatScreen.chat("Helpdesk", "hello");
        String feedId = MxBinderSdkCoreWrapper.botSends(chat.getBoardId(), "bot-7", "Ticket Bot", "Close the ticket?",
                new JSONArray().put(new JSONObject().put("text", "Close").put("action", "bot_postback")
                        .put("primary", "close").put("args", "ticket-42").put("meta", "m1")));
        assertNotNull(feedId);
        BackendWebServer.botCallbacks().clear();
        home.device.tap("Helpdesk");
        // the bot's message row is headed by the bot's name
        assertTrue(home.device.screen(), home.device.screen().contains("\"Ticket Bot  "));
        home.device.tap("Close");

        String[] post = BackendWebServer.botCallbacks().poll(10, TimeUnit.SECONDS);
        assertNotNull(home.device.screen(), post);
        long sequence = ChatScreen.row(ChatScreen.chatTab(home.device.top()), "Close the ticket?").getFeed()
                .getFeedSequence();
        assertEquals("POST /board/" + chat.getBoardId() + "/callback/" + sequence, post[0]);
        assertTrue(post[1], post[1].contains("c_user=user-1"));
        JSONObject payload = new JSONObject(post[2]);
        assertEquals("ticket-42", payload.getString("args"));
        assertEquals("close", payload.getString("primary"));
        assertEquals("m1", payload.getString("meta"));
        assertEquals(chat.getBoardId(), payload.getString("binder_id"));
    }

    @Test
    public void linkAccountOpensTheLinkOfEachBot() throws Exception {
        UserBinder chat = ChatScreen.chat("Helpdesk", "hello");
        MxBinderSdkCoreWrapper.botSends(chat.getBoardId(), "bot-7", "Ticket Bot", "Link your tickets", new JSONArray()
                .put(new JSONObject().put("text", "Link tickets").put("action", "bot_account_link")));
        MxBinderSdkCoreWrapper.botSends(chat.getBoardId(), "bot-8", "CRM Bot", "Link your CRM", new JSONArray()
                .put(new JSONObject().put("text", "Link CRM").put("action", "bot_account_link")));
        home.device.tap("Helpdesk");

        home.device.tap("Link tickets");
        home.device.tap("Link CRM");
        // the browser opens each bot's page: the seed's bot-7 links one of the app's server, bot-8 one of its own site
        List<Intent> opened = home.device.elsewhere();
        assertEquals(opened.toString(), 2, opened.size());
        assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
        String first = opened.get(0).getDataString();
        assertTrue(first, first.matches("https://[^/]+/bots/bot-7/link"));
        assertEquals("https://crm.example.com/link?bot=bot-8", opened.get(1).getDataString());
    }
}
