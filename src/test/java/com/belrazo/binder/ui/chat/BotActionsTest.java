package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * E8: a bot's message offers its buttons; a tap posts the button's values to the bot's callback
 * on the server ({domain}/board/{id}/callback/{sequence}) with the signed-in user's cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class BotActionsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private BackendWebServer server;

    @Before
    public void start() throws Exception {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        // the app's server (the web stand-in) takes the bot callback
        server = BackendWebServer.start();
        BackendWebServer.botCallbacks().clear();
        BinderAppManager.getInstance().setBizServerFactory(new SDKBizServerFactory(server.getDomainUrl()));
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
        BinderAppManager.getInstance().setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        server.stop();
    }

    @Test
    public void aBotButtonPostsItsValuesToTheBotCallback() throws Exception {
        UserBinder chat = ChatScreen.chat("Helpdesk", "hello");
        String feedId = MxBinderSdkCoreWrapper.botSends(chat.getBoardId(), "bot-7", "Close the ticket?",
                new JSONArray().put(new JSONObject().put("text", "Close").put("action", "bot_postback")
                        .put("primary", "close").put("args", "ticket-42").put("meta", "m1")));
        assertNotNull(feedId);
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        Button close = null;
        ListView list = ChatScreen.timeline(timeline);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChatListHelper.ViewHolder
                    && "Close the ticket?".contentEquals(((ChatListHelper.ViewHolder) tag).contentText.getText())) {
                View button = ((ChatListHelper.ViewHolder) tag).buttonsLayout.getChildAt(0);
                close = (Button) button;
            }
        }
        assertNotNull(close);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        HomeSession.idle();

        String[] post = BackendWebServer.botCallbacks().poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        long sequence = ChatScreen.row(timeline, "Close the ticket?").getFeed().getFeedSequence();
        assertEquals("POST /board/" + chat.getBoardId() + "/callback/" + sequence, post[0]);
        assertTrue(post[1], post[1].contains("c_user=user-1"));
        JSONObject payload = new JSONObject(post[2]);
        assertEquals("ticket-42", payload.getString("args"));
        assertEquals("close", payload.getString("primary"));
        assertEquals("m1", payload.getString("meta"));
        assertEquals(chat.getBoardId(), payload.getString("binder_id"));
    }
}
