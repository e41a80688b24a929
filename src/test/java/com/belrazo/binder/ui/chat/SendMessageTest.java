package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E3 on the phone stand-in: a typed message with an @mention is sent and shown (E1: the + button
 * stays), and the mentioned member finds it in his mentions, where a tap opens its chat (I2); a
 * message of mine is edited in place (its text field stays shown).
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void logInAsAlice() throws Exception {
        device = home.device;
    }

    private String input() {
        return ((EditText) device.top().findViewById(R.id.et_input)).getText().toString();
    }

    @Test
    public void aMessageWithAMentionIsSentAndReachesTheMentionedMember() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(chat);
        device.tap("Launch");
        device.type("et_input", "@Bob Builder please check the draft");
        device.tap("btn_send");
        assertTrue(device.screen(), device.screen().contains("\"@Bob Builder please check the draft\""));
        assertEquals("", input());
        // E1: the + (attach) button is back for the next message
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.iv_addbutton).getVisibility());
        // E4: and the voice button, for the phone's microphone
        assertTrue(device.screen(), device.top().findViewById(R.id.iv_voice).isEnabled());

        // the share tip's bubble is open, telling what + is for: Back closes it, then the chat
        assertTrue(device.screen(), device.screen().contains("\"Tap + to share files, photos and more\""));
        device.back();
        device.back();
        assertEquals(1, bobsMentions(device));
        // I2: the mention tapped opens its chat
        device.tap("@Bob Builder please check the draft");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("\"Launch\""));
    }

    /** Logs out from home, logs Bob in and counts the mentions his Account tab lists. */
    public static int bobsMentions(Device device) throws Exception {
        device.tap("Account");
        device.tap("profile_logout");
        device.tap("android:button1");
        AppStartTest.logIn(device, "bob@example.com", "bob-pass");
        device.tap("Account");
        device.tap("Mentions");
        ExpandableListView list = device.top().findViewById(android.R.id.list);
        return list.getExpandableListAdapter().getChildrenCount(0);
    }

    @Test
    public void myMessageIsEditedInPlace() throws Exception {
        ChatScreen.chat("Launch", "Meet at 10", "ok");
        device.tap("Launch");
        device.longPress("Meet at 10");
        device.tap("Edit");
        assertEquals("Meet at 10", input());
        device.type("et_input", "Meet at 11");
        device.tap("tv_save");

        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Meet at 11\""));
        assertFalse(screen, screen.contains("\"Meet at 10\""));
    }
}
