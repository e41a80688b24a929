/*
 * Signs alice in, starts a meet through the MeetScreens rule, builds LiveMeetActivity over it,
 * then opens the meet's chat and sends a typed message. A peer then joins and posts a message
 * through the SDK wrapper, and the test checks that both messages are listed and rendered by
 * sender. The Before and After methods bracket each test with the activity's lifecycle. Each
 * action is followed by MeetScreens.idle() before its results are read.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.ChatMessage;
import com.belrazo.binder.ui.meet.chat.ChatFragment;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * H4: the in-meet chat of the meet screen: alice opens it, types a message and sends it; the message
 * is in the meet's chat and in the chat list, drawn as her own, as is one Bob sends from his device,
 * under his name.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetChatTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private ActivityController<LiveMeetActivity> screen;

    @Before
    public void openTheMeetScreen() {
        meets.signIn("alice@example.com", "alice-pass");
        meets.startMeet("Weekly sync");
        // Sign-in and meet start come first, so the screen is set up over a running meet.
        screen = Robolectric.buildActivity(LiveMeetActivity.class,
                LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 2)).setup();
        MeetScreens.idle();
    }

    @After
    public void closeTheMeetScreen() {
        // Walks the activity through pause, stop and destroy so no screen outlives the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aTypedMessageIsSentToTheMeetChatAndListed() throws Exception {
        LiveMeetActivity activity = screen.get();
        activity.findViewById(R.id.btn_foot_chat).performClick();
        MeetScreens.idle();
        MeetFragment meet = (MeetFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MX_RootView);
        // The chat fragment is nested, so it is looked up in MeetFragment's child manager rather
        // than the activity's.
        ChatFragment chat = (ChatFragment) meet.getChildFragmentManager().findFragmentById(R.id.livechat_container);
        assertNotNull(chat);

        EditText input = (EditText) chat.getView().findViewById(R.id.et_comments);
        input.setText("Hello all");
        chat.getView().findViewById(R.id.btn_send).performClick();
        MeetScreens.idle();
        // An emptied input shows that the send click consumed the text.
        assertEquals("", input.getText().toString());
        // Bob joins by the meet id, then sends to the meet's binder id, so his message arrives
        // under his name.
        MxBinderSdkCoreWrapper.peerJoinsMeet(LiveMeetManager.getInstance().getMeetId(), "user-2", "Bob Builder");
        MxBinderSdkCoreWrapper.peerSends(LiveMeetManager.getInstance().getBinderId(), "user-2", "hi from bob");
        MeetScreens.idle();

        List<String> texts = new ArrayList<>();
        ListView list = chat.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String text = ((ChatMessage) list.getAdapter().getItem(i)).getText();
            texts.add(text);
            // one's own message is drawn as one's own; Bob's names him
            View row = list.getAdapter().getView(i, null, list);
            TextView sender = row.findViewById(R.id.tv_actor_name);
            // The own message is told apart by view type 0, and any other row by its sender text:
            // "hi from bob" passes only if tv_actor_name starts with "Bob Builder".
            assertTrue(text, "Hello all".equals(text) ? list.getAdapter().getItemViewType(i) == 0
                    : sender.getText().toString().startsWith("Bob Builder"));
        }
        // Uses contains, so the order of the rows does not matter; the list's text is the failure
        // message.
        assertTrue(texts.toString(), texts.contains("Hello all") && texts.contains("hi from bob"));
    }
}
