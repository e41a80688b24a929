package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import com.belrazo.common.framework.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * E4: holding the record button asks for the microphone; once the user allows it, holding it
 * records a voice message; on release it is sent to the chat and shows as an audio message.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aHeldRecordingIsSentAsAVoiceMessage() throws Exception {
        ChatScreen.chat("Launch", "hello");
        home.device.tap("Launch");

        // the first hold asks for the microphone: the user allows it and holds again
        home.device.longPress("iv_voice");
        home.device.longPress("iv_voice", 2500);

        ChatFragment chat = ChatScreen.chatTab(home.device.top());
        List<String> rows = ChatScreen.rows(chat);
        assertEquals(chat.getString(R.string.Audio), rows.get(rows.size() - 1));
    }
}
