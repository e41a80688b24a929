package com.belrazo.mepsdk.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C3 on the phone stand-in: the Conversations tab lists the user's chats, a new one as it comes; a
 * chat is bookmarked and unbookmarked from its row's menu; the search finds chats by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theListShowsNewChatsStarsThemAndSearchesThemByName() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Plans", null);
        new BinderInteractorImpl().createBinder("Budget", null);
        device.clock(0);
        String screen = device.screen();
        assertTrue(screen, screen.contains("chat_title AppCompatTextView \"Carol Client\"")
                && screen.contains("chat_title AppCompatTextView \"Plans\""));

        device.longPress("Plans");
        device.tap("Bookmark");
        device.longPress("Plans");
        assertTrue(device.screen(), device.screen().contains("\"Remove bookmark\""));
        device.tap("Remove bookmark");
        device.longPress("Plans");
        assertTrue(device.screen(), device.screen().contains("\"Bookmark\""));
        device.back();

        device.type("chats_search", "bud");
        screen = device.screen();
        assertTrue(screen, screen.contains("chat_title AppCompatTextView \"Budget\""));
        assertFalse(screen, screen.contains("chat_title AppCompatTextView \"Plans\""));
    }

    /** A group chat's row shows the initial of its name on its disc (no person's avatar to show). */
    @Test
    public void aGroupChatsRowShowsItsInitial() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Plans", null);
        device.clock(0);
        RecyclerView list = (RecyclerView) device.top().findViewById(R.id.chats_list);
        View row = list.getChildAt(0);
        assertEquals("Plans", ((TextView) row.findViewById(R.id.chat_title)).getText().toString());
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        row.findViewById(R.id.chat_cover).draw(canvas);
        assertEquals("P", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    /** A message arriving in a chat shows its time on the chat's row and moves the chat to the top. */
    @Test
    public void aChatWithANewMessageShowsItsTimeAtTheTop() throws Exception {
        Device device = home.device;
        MxBinderSdkCoreWrapper.peerSends("board-3", "user-3", "hello");
        device.clock(0);
        String screen = device.screen();
        assertTrue(screen, screen.indexOf("\"Carol Client\"") < screen.indexOf("\"Loan requests\""));
        assertTrue(screen, screen.substring(screen.indexOf("\"Carol Client\"")).split("chat_title")[0]
                .matches("(?s).*chat_time AppCompatTextView \"[^\"]+\".*"));
    }

    /** C13: a chat's Settings: a tap on Notifications opens its choices; the one picked is kept. */
    @Test
    public void theChatsNotificationsKeepTheChoicePicked() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Plans", null);
        device.clock(0);
        device.tap("Plans");
        device.tap("btn_right_text");
        device.tap("Notifications");
        device.tap("Nothing Muted");
        device.back();
        device.tap("btn_right_text");
        String screen = device.screen();
        assertTrue(screen, screen.contains("notification_text AppCompatTextView \"Nothing Muted\""));
    }

    /**
     * C13: Delete from a chat's own Settings closes the chat too: the user is back on the list, without it.
     * I7: Settings follow the org's Enable_Delete_Conversation turned off and on again after sign-in.
     */
    @Test
    public void deletingFromTheChatsSettingsGoesBackToTheList() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Plans", null);
        MxBinderSdkCoreWrapper.setOrgTag("Enable_Delete_Conversation", "0");
        device.clock(0);
        device.tap("Plans");
        device.tap("btn_right_text");
        String screen = device.screen();
        MxBinderSdkCoreWrapper.setOrgTag("Enable_Delete_Conversation", null);
        assertFalse(screen, screen.contains("conversation_settings_delete"));
        device.clock(0);
        device.tap("conversation_settings_delete");
        device.tap("android:button1");
        assertTrue(device.screen(), device.top() instanceof MainActivity);
        assertFalse(device.screen(), device.screen().contains("\"Plans\""));
    }
}
