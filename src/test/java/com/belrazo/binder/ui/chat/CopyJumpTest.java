package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E6 on the phone stand-in: a file of a chat copied to another conversation (its Copy to, the
 * conversation, Copy here) asks whether to jump there; Jump opens that conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyJumpTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void jumpAfterACopyOpensTheConversationCopiedTo() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.chat("Archive", "see you there");
        ChatScreen.share(chat, "notes.txt", "some notes");
        device.tap("Launch");
        device.longPress("notes.txt");
        device.tap("Copy to");
        device.tap("Archive");
        device.tap("Copy here");
        device.tap("Jump");
        String screen = device.screen();
        assertTrue(screen, device.top() instanceof OpenChat.ChatActivity && screen.contains("\"see you there\""));
    }
}
