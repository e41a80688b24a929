package com.belrazo.binder.ui.todo;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * F7 on screen: My To-Dos (MyTodoActivity + TodoListFragment) lists my open to-dos of every
 * binder; in the SDK product a tapped one goes to the host app's open-to-do hook
 * (MyTodosController), and without a hook nothing opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTodosScreenTest {

    @Rule
    public FlowSession session = new FlowSession();

    @Before
    public void app() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        BinderAppManager.getInstance().setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(R.string.moxo_base_domain)));
    }

    private static ListView list(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = list(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void myToDosOfEveryBinderAreListedAndHandedToTheHost() {
        Board launch = FlowSession.createBinder("Launch");
        TodoItem2 review = FlowSession.createTodo(launch, "Review");
        FlowSession.assignToMe(launch, review);
        FlowSession.createTodo(launch, "Nobody's");
        Board budget = FlowSession.createBinder("Budget");
        FlowSession.assignToMe(budget, FlowSession.createTodo(budget, "Approve"));

        // The SDK product hands a tapped to-do to the host app's hook (set before the list shows)
        // and opens nothing itself.
        final List<Todo> handed = new ArrayList<>();
        MyTodosControllerImpl controller = new MyTodosControllerImpl();
        controller.setOpenTodoActionListener(new ActionListener<Todo>() {
            @Override
            public void onAction(View view, Todo todo) {
                handed.add(todo);
            }
        });
        MyTodoActivity activity = Robolectric.buildActivity(MyTodoActivity.class).setup().get();
        idle();
        ListView listView = list(activity.getWindow().getDecorView());
        assertNotNull(listView);
        ListAdapter adapter = listView.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getView(i, null, listView);
            names.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        Collections.sort(names);
        assertEquals("[Approve, Review]", names.toString());

        int at = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("Review".equals(((TodoItem) adapter.getItem(i)).getName())) {
                at = i;
            }
        }

        listView.performItemClick(adapter.getView(at, null, listView), at, at);
        idle();
        assertEquals(1, handed.size());
        assertEquals("Review", handed.get(0).getName());
        assertEquals(review.getId(), ((TodoImpl) handed.get(0)).getAbsTodo().getId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.cleanup();
        MyTodoActivity again = Robolectric.buildActivity(MyTodoActivity.class).setup().get();
        idle();
        ListView second = list(again.getWindow().getDecorView());
        second.performItemClick(second.getAdapter().getView(0, null, second), 0, 0);
        idle();
        assertEquals("no hook: nothing opens", 1, handed.size());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
