package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * E6: the actions of a message's long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void explore() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        UserBinder chat = ChatScreen.chat("Launch", "hello there", "second");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        System.out.println("MENU " + ChatScreen.menu(timeline, "hello there"));
        ChatScreen.pick(timeline, "hello there", "Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
