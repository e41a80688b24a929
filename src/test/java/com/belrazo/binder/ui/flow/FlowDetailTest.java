package com.belrazo.binder.ui.flow;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The flow detail screen's presenter (the one GeneralFlowFragment makes) over the stand-in: the
 * flow loads, takes a comment, a due date, a reminder, a flag, an assignee and completion.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowDetailTest {

    @Rule
    public FlowSession session = new FlowSession();

    private static BaseFlowPresenter<FlowView, EntityBase> open(BinderFlow flow, RecordingFlowView view) {
        BaseFlowPresenter<FlowView, EntityBase> presenter = new BaseFlowPresenter<FlowView, EntityBase>() {
        };
        presenter.initialize(flow);
        presenter.attachView(view);
        idle();
        return presenter;
    }

    @Test
    public void aFlowIsCommentedScheduledAssignedAndCompleted() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Draft plan");
        RecordingFlowView view = new RecordingFlowView();
        BaseFlowPresenter<FlowView, EntityBase> presenter = open(FlowSession.flowOf(todo), view);
        assertNotNull("the flow loads once its binder is up to date", view.shownFlow);
        assertEquals(todo.getId(), view.shownFlow.getId());

        presenter.sendFlowTextMessage(null, "Looks good :)", null);
        idle();
        assertEquals(1, view.newFeeds.size());

        Member me = board.getMembers().get(0);
        presenter.setDueDate(1900000000000L);
        presenter.setRemindMe(1800000000000L);
        presenter.setTodoFlagged(true);
        presenter.assignTodo(me);
        presenter.setTodoCompleted(true);
        idle();

        BinderFlow stored = FlowSession.flowOf(todo);
        assertEquals(1900000000000L, stored.getDueTime());
        assertEquals(1800000000000L, stored.getReminderTime());
        assertTrue(stored.isMarked());
        assertTrue(stored.isCompleted());
        assertEquals(me.getId(), stored.getAssignee().getId());
        presenter.cleanup();
    }

    @Test
    public void failedRequestsLeaveTheFlowAsItWas() {
        Board board = FlowSession.createBinder("Errors");
        TodoItem2 todo = FlowSession.createTodo(board, "Ship");
        RecordingFlowView view = new RecordingFlowView();
        BaseFlowPresenter<FlowView, EntityBase> presenter = open(FlowSession.flowOf(todo), view);

        presenter.assignTodo(null);
        FileReferences unknown = new FileReferences();
        unknown.setObjectId(board.getObjectId());
        unknown.setId("reference-unknown");
        presenter.deleteFlowAttachment(unknown);
        presenter.sendFlowTextMessage(null, "", Collections.<String>emptyList());
        idle();

        assertNull(FlowSession.flowOf(todo).getAssignee());
        assertTrue(view.newFeeds.isEmpty());

        BinderFlow elsewhere = new BinderFlow();
        elsewhere.setObjectId("board-unknown");
        elsewhere.setId("flow-unknown");
        RecordingFlowView lost = new RecordingFlowView();
        open(elsewhere, lost);
        assertNull("a flow whose binder never loads is not shown", lost.shownFlow);
        assertFalse(lost.closed);
        presenter.cleanup();
    }
}
