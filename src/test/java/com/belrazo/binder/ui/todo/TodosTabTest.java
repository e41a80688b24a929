package com.belrazo.binder.ui.todo;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.todo.add.AddTodoFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * F6 on screen: a binder's to-dos tab (TodoPagerFragment: the list and the creation bar) lists
 * my open to-dos of that binder, completes one from its check box, asks the binder screen to open a tapped
 * one (action 108) and opens the full add form from "Add".
 */
@RunWith(RobolectricTestRunner.class)
public class TodosTabTest {

    @Rule
    public FlowSession session = new FlowSession();

    private final List<ActionPayload> posted = new ArrayList<>();

    @Subscribe
    public void onAction(ActionPayload action) {
        posted.add(action);
    }

    @Before
    public void app() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void events() {
        EventBus.getDefault().unregister(this);
    }

    private static MXStackActivity open(UserBinder binder) {
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", TodoPagerFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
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

    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    @Test
    public void theTabListsCompletesOpensAndAdds() {
        UserBinder entry = FlowSession.createUserBinder("Launch");
        Board board = new Board(entry.getBoardId());
        TodoItem2 review = FlowSession.createTodo(board, "Review");
        FlowSession.assignToMe(board, review);
        Board elsewhere = FlowSession.createBinder("Elsewhere");
        FlowSession.assignToMe(elsewhere, FlowSession.createTodo(elsewhere, "Not here"));

        MXStackActivity stack = open(entry);
        ListView listView = list(stack.findViewById(R.id.todo_list_container));
        assertNotNull(listView);
        ListAdapter adapter = listView.getAdapter();
        assertEquals("my open to-dos of this binder only", 1, adapter.getCount());
        ViewGroup row = (ViewGroup) adapter.getView(0, null, listView);
        assertEquals("Review", ((TextView) row.getChildAt(1)).getText().toString());

        CheckBox box = (CheckBox) row.getChildAt(0);
        box.performClick();
        idle();
        assertTrue("the check box completes the to-do", reread(review).isCompleted());

        listView.performItemClick(row, 0, 0);
        idle();
        ActionPayload open = null;
        for (ActionPayload action : posted) {
            if (action.getType() == 108) {
                open = action;
            }
        }
        assertNotNull("the binder screen is asked to open the to-do", open);
        assertEquals(review.getId(), ((TodoItem) open.getData()).getId());

        stack.findViewById(R.id.tv_add_todo).performClick();
        Intent form = shadowOf(stack).getNextStartedActivity();
        assertNotNull(form);
        assertEquals(AddTodoFragment.class.getName(), form.getStringExtra("primary_fragment_clazz"));
    }
}
