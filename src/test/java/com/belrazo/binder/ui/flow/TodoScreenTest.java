package com.belrazo.binder.ui.flow;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.todo.TodoDetailFragment2;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * F1 on screen: the to-do detail (TodoDetailFragment2, opened as the to-dos list opens it) shows
 * the to-do, sends a typed comment and completes the to-do from its check box.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoScreenTest {

    @Rule
    public FlowSession session = new FlowSession();

    @Before
    public void app() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    private static MXStackActivity open(TodoItem2 todo) {
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", TodoDetailFragment2.class.getName());
        intent.putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    private static List<Feed> feeds(TodoItem2 todo) {
        TodoInteractorImpl todos = new TodoInteractorImpl();
        todos.registerListener(todo, null);
        Result<List<Feed>> feeds = new Result<>();
        todos.retrieveBinders(feeds);
        idle();
        todos.cleanup();
        assertNull(feeds.error);
        return feeds.value;
    }

    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    @Test
    public void theToDoIsShownCommentedAndCompleted() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Review");
        int before = feeds(todo).size();

        MXStackActivity stack = open(todo);
        TextView name = stack.findViewById(R.id.ed_task_name);
        assertEquals("Review", name.getText().toString());

        EditText input = stack.findViewById(R.id.et_msg_input);
        input.setText("Looks good");
        stack.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("the comment is sent", before + 1, feeds(todo).size());
        assertEquals("the input is cleared", "", input.getText().toString());

        stack.findViewById(R.id.checkbox).performClick();
        idle();
        assertTrue("the check box completes the to-do", reread(todo).isCompleted());
    }
}
