package com.belrazo.binder.ui.todo;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeListPresenterImpl;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeListView;
import com.belrazo.binder.ui.todo.detail.comment2.CommentEditPresenterImpl;
import com.belrazo.binder.ui.todo.detail.comment2.CommentEditView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenters of the screens only TodoDetailActivity hosts (started by nothing: no user path),
 * over the stand-in: its note editor (TaskCommentEditFragment) and assignee list
 * (AssigneeAssignFragment). The to-do jobs users reach are tested from the chat's To-Dos tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest {

    @Rule
    public FlowSession session = new FlowSession();

    /** A view that keeps nothing: progress and errors are counted. */
    private static class Quiet {
        int errors;

        public void showProgress() {
        }

        public void hideProgress() {
        }

        public void showError(String message) {
            errors++;
        }
    }

    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    @Test
    public void theNoteEditorSavesTheNote() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Discuss");
        final boolean[] finished = {false};
        CommentEditPresenterImpl note = new CommentEditPresenterImpl();
        class Editor extends Quiet implements CommentEditView {
            @Override
            public void finishEditing() {
                finished[0] = true;
            }
        }
        note.initialize(todo);
        note.attachView(new Editor());
        note.updateNote("Bring the slides");
        idle();
        assertTrue(finished[0]);
        assertEquals("Bring the slides", reread(todo).getNote());
        note.cleanup();
    }

    @Test
    public void theAssigneePickerListsMembersAndAssigns() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Own it");
        final List<User2> listed = new ArrayList<>();
        AssigneeListPresenterImpl presenter = new AssigneeListPresenterImpl();
        class Picker extends Quiet implements AssigneeListView {
            @Override
            public void setAssignees(List<User2> assignees) {
                listed.clear();
                listed.addAll(assignees);
            }
        }
        presenter.initialize(board);
        presenter.attachView(new Picker());
        idle();
        assertEquals(1, listed.size());

        presenter.assignTo(todo, listed.get(0));
        idle();
        assertEquals(listed.get(0).getId(), reread(todo).getAssignee().getId());
        presenter.assignTo(todo, null);
        idle();
        assertNull(reread(todo).getAssignee());
        presenter.cleanup();
    }
}
