package com.belrazo.binder.ui.flow;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * F1: a plain flow (base_object_type 0, no base object) says a comment in its thread. No user step
 * makes or reaches one (the app makes no flow; the server makes a message's thread, type 10, which
 * ReplyTest opens from the launcher), so it is opened from the chat screen as its to-do list opens
 * a flow (GeneralFlowFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralFlowTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aCommentOnAPlainFlowIsSaidInItsThread() {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        BinderFlow flow = new BinderFlow();
        flow.setObjectId(chat.getBoardId());
        flow.setId(MxBinderSdkCoreWrapper.addFlow(chat.getBoardId(), 0, null));
        ChatScreen.open(chat).openTodo(flow, false);
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idle();
        ((TextView) stack.findViewById(R.id.et_msg_input)).setText("Looks good");
        stack.findViewById(R.id.btn_send).performClick();
        idle();
        RecyclerView thread = stack.findViewById(R.id.recyclerView);
        assertEquals("the flow card, then the comment", 2, thread.getAdapter().getItemCount());
    }
}
