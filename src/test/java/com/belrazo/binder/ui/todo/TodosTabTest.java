/*
 * Opens a chat's To-Dos tab on a chat screen under Robolectric and reads its ListView through the
 * adapter, as names() gives sorted row titles and rows() gives items in adapter order. The first
 * test lists the chat's to-dos, completes one from its row's check box, and adds one through the
 * "Add" form, whose intent is launched by hand. The same list object is read again after the add,
 * so the tab must update its adapter in place. The second test gives one row a due date and taps
 * the sort control twice, checking it reverses the order and then restores it. Each UI step is
 * followed by idling the looper, so the asserts see settled data.
 */
package com.belrazo.binder.ui.todo;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.flow.FlowSession;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * F6 from the app: a chat's To-Dos tab lists every to-do of that chat (not only mine), completes
 * one from its check box, and shows a to-do added from its "Add" form.
 */
@RunWith(RobolectricTestRunner.class)
public class TodosTabTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        // Signs in and prepares the chat screens each test opens.
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        // Releases app manager state after each test so it does not leak into the next.
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * Builds each row with getView and no reused view and takes its second child's text. The
     * titles are sorted so the check does not depend on load order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void theTabListsTheChatsToDosAndShowsAnAddedOne() {
        UserBinder chat = ChatScreen.chat("Launch");
        Board board = new Board(chat.getBoardId());
        TodoItem2 review = FlowSession.createTodo(board, "Review");
        FlowSession.assignToMe(board, review);
        // "Nobody's" is unassigned in this chat, and "Not here" is assigned to the user in another
        // chat. The expected list holds the first, not the second, so the tab shows the whole chat
        // and only this chat.
        FlowSession.createTodo(board, "Nobody's");
        Board elsewhere = FlowSession.createBinder("Elsewhere");
        FlowSession.assignToMe(elsewhere, FlowSession.createTodo(elsewhere, "Not here"));

        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        // Lets the tab's posted and delayed work finish before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tab = screen.getView().findViewById(R.id.todo_list_container);
        // The tab container's first child is taken to be its list.
        ListView list = (ListView) ((ViewGroup) tab).getChildAt(0);
        assertEquals("[Nobody's, Review]", names(list).toString());

        // names() sorted the titles, so the adapter position of "Review" is found here. If the
        // adapter holds [Nobody's, Review], at is 1.
        int at = "Review".equals(((TodoItem) list.getAdapter().getItem(0)).getName()) ? 0 : 1;
        ((CheckBox) ((ViewGroup) list.getAdapter().getView(at, null, list)).getChildAt(0)).performClick();
        idle();
        TodoItem2 reread = new TodoItem2();
        reread.setObjectId(review.getObjectId());
        reread.setId(review.getId());
        assertTrue("the check box completes the to-do", reread.isCompleted());

        screen.getView().findViewById(R.id.tv_add_todo).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity form = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        ((TextView) form.findViewById(R.id.tv_todo_title)).setText("Write notes");
        form.findViewById(R.id.btn_right_text).performClick();
        idle();
        // The same ListView read before the add now holds three titles.
        assertEquals("[Nobody's, Review, Write notes]", names(list).toString());
    }

    /**
     * Unlike names(), keeps adapter order, because the order is what this test checks.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TodoItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void theSortControlTurnsBackToTheLoadedOrder() {
        UserBinder chat = ChatScreen.chat("Launch");
        Board board = new Board(chat.getBoardId());
        FlowSession.createTodo(board, "One");
        FlowSession.createTodo(board, "Two");
        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) ((ViewGroup) screen.getView().findViewById(R.id.todo_list_container)).getChildAt(0);
        // the second row gets a due date, so the due-date order differs from the loaded one
        TodoInteractorImpl due = new TodoInteractorImpl();
        // Binds the interactor to the item at adapter position 1. idle lets the call finish, and
        // cleanup releases the binding before the order is read.
        due.registerListener((TodoItem2) list.getAdapter().getItem(1), null);
        due.deleteItem(System.currentTimeMillis() + 86400000L, new Result<Void>());
        idle();
        due.cleanup();
        List<String> loaded = rows(list);

        screen.getView().findViewById(R.id.tv_sort_by).performClick();
        idle();
        // The first tap reverses the two rows: loaded [One, Two] becomes [Two, One].
        assertEquals("[" + loaded.get(1) + ", " + loaded.get(0) + "]", rows(list).toString());
        screen.getView().findViewById(R.id.tv_sort_by).performClick();
        idle();
        // A second tap turns back to the order first loaded.
        assertEquals(loaded, rows(list));
    }
}
