package com.belrazo.binder.ui.flow;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.general.GeneralFlowFragment;
import com.belrazo.common.framework.R;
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
 * F1 from the app: a to-do's flow opened from the chat screen as its to-do list opens a flow
 * (GeneralFlowFragment) shows the flow and completes it from its check box.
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
    public void theFlowIsShownAndCompleted() {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        TodoItem2 todo = FlowSession.createTodo(new Board(chat.getBoardId()), "Review");
        ChatScreen.open(chat).openTodo(FlowSession.flowOf(todo), false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GeneralFlowFragment.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        assertEquals("Review", ((TextView) stack.findViewById(R.id.ed_task_name)).getText().toString());
        assertEquals("the chat's owner may comment", View.VISIBLE, stack.findViewById(R.id.layout_input_box).getVisibility());

        stack.findViewById(R.id.checkbox).performClick();
        idle();
        BinderFlow stored = FlowSession.flowOf(todo);
        assertTrue("the check box completes the flow", stored.isCompleted());
    }
}
