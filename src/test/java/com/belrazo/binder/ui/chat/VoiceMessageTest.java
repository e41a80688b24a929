package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import com.belrazo.common.framework.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * E4: holding the record button asks for the microphone; once the user allows it, holding it
 * records a voice message; on release it is sent to the chat and shows as an audio message.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Before
    public void start() {
        // the recording's file, whatever its descriptor: 2.5 s long
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
    }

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
