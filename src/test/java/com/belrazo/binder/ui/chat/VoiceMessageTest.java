package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * E4: holding the record button asks for the microphone; once the user allows it, holding it
 * records a voice message; on release it is sent to the chat and shows as an audio message.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        // the phone has a microphone
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the recording's file, whatever its descriptor: 2.5 s long
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    private static void touch(View view, int action, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aHeldRecordingIsSentAsAVoiceMessage() throws Exception {
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(ChatScreen.chat("Launch", "hello")));
        ChatScreen.timeline(chat);
        View record = chat.getView().findViewById(R.id.iv_voice);
        assertEquals(View.VISIBLE, record.getVisibility());

        // the first hold asks for the microphone: the user allows it and holds again
        long first = SystemClock.uptimeMillis();
        touch(record, MotionEvent.ACTION_DOWN, first);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(record, MotionEvent.ACTION_UP, first);
        ChatScreen.allow(chat.getActivity(), Manifest.permission.RECORD_AUDIO);

        long down = SystemClock.uptimeMillis();
        touch(record, MotionEvent.ACTION_DOWN, down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String path = VoiceRecorder.getInstance().getRecordPath();
        assertNotNull(path);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[2048]);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(record, MotionEvent.ACTION_UP, down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        List<String> rows = ChatScreen.rows(chat);
        assertEquals(chat.getString(R.string.Audio), rows.get(rows.size() - 1));
    }
}
