package com.belrazo.binder.ui.todo;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailFlowTest;
import com.belrazo.binder.ui.todo.add.AddTodoFragment;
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * F6 on screen: the full add form (AddTodoFragment, from the chat's To-Dos tab's "Add") makes a
 * to-do with its title, description, priority, due date and reminder, then closes; an empty
 * title adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoFormScreenTest {

    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        // Signs in and prepares the chat screens each test opens.
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        // Runs after each test so the app manager's state does not carry into the next test.
        BinderAppManager.getInstance().cleanup(true);
    }

    /** The chat's To-Dos tab, its Add tapped. */
    private static MXStackActivity open(UserBinder chat) {
        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        // Runs the main looper one second ahead, so the tab's posted and delayed work is done
        // before tv_add_todo is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.getView().findViewById(R.id.tv_add_todo).performClick();
        // Robolectric does not start the activity on its own: it records the intent, which the
        // test checks and then launches itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddTodoFragment.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        // The theme is set before setup() runs onCreate, because it must be in place when the
        // form's layout inflates.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    private static List<TodoItem> todos(Board board) {
        // observeBinder binds the interactor to the board, loadArchivedBinders asks for its list
        // into listed, idle delivers it, and cleanup releases the binding before the list is
        // returned.
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.observeBinder(board, null);
        Result<List<TodoItem>> listed = new Result<>();
        todos.loadArchivedBinders(listed);
        idle();
        todos.cleanup();
        return listed.value;
    }

    @Test
    public void theFormAddsAToDoAndCloses() {
        UserBinder entry = ChatScreen.chat("Launch");
        Board board = new Board(entry.getBoardId());
        MXStackActivity stack = open(entry);

        ((TextView) stack.findViewById(R.id.tv_todo_title)).setText("Write notes");
        ((TextView) stack.findViewById(R.id.ed_todo_des)).setText("For the launch");
        // Tapping the priority row is what makes the to-do marked, as the isMarked check below
        // expects.
        stack.findViewById(R.id.layout_priority).performClick();
        stack.findViewById(R.id.layout_due_date).performClick();
        // Confirms the picker passed by that name without changing it, so only a due time above 0
        // is checked, not a given date.
        TodoDetailFlowTest.pickerOk(stack, "FLOW_DUE_DATE_DLG");
        stack.findViewById(R.id.layout_remind_me).performClick();
        TodoDetailFlowTest.pickerOk(stack, "REMIND_DATE_PICKER");
        // The reminder needs its date picker confirmed first and then its time picker.
        TodoDetailFlowTest.pickerOk(stack, "REMIND_TIME_PICKER_DLG");
        stack.findViewById(R.id.btn_right_text).performClick();
        idle();

        List<TodoItem> made = todos(board);
        assertEquals(1, made.size());
        assertEquals("Write notes", made.get(0).getName());
        assertEquals("For the launch", made.get(0).getNote());
        assertTrue(made.get(0).isMarked());
        assertTrue("a due date", made.get(0).getDueTime() > 0);
        assertTrue("a reminder", made.get(0).getReminderTime() > 0);
        assertTrue("the form closes", stack.isFinishing());
    }

    @Test
    public void anEmptyTitleAddsNothing() {
        UserBinder entry = ChatScreen.chat("Launch");
        MXStackActivity stack = open(entry);
        // the rows' words, no value set
        assertEquals("Important", String.valueOf(((TextView) stack.findViewById(R.id.tv_priority)).getHint()));
        assertEquals("Due Date", String.valueOf(((TextView) stack.findViewById(R.id.tv_due_date)).getHint()));
        assertEquals("Assign to", String.valueOf(((TextView) stack.findViewById(R.id.tv_assign_name)).getHint()));
        assertEquals("Remind me", String.valueOf(((TextView) stack.findViewById(R.id.tv_remind)).getHint()));
        stack.findViewById(R.id.btn_right_text).performClick();
        idle();
        assertTrue(todos(new Board(entry.getBoardId())).isEmpty());
        // Submitting with an empty title leaves the form open.
        assertFalse(stack.isFinishing());
    }
}
