package com.belrazo.binder.ui.todo;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractorImpl2;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.flow.RecordingFlowView;
import com.belrazo.binder.ui.flow.todo.AttachmentsPresenter;
import com.belrazo.binder.ui.flow.todo.AttachmentsView;
import com.belrazo.binder.ui.flow.todo.TodoDetailPresenter;
import com.belrazo.binder.ui.flow.todo.TodoDetailView;
import com.belrazo.binder.ui.todo.add.AddTodoPresenterImpl;
import com.belrazo.binder.ui.todo.add.AddTodoView;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeListPresenterImpl;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeListView;
import com.belrazo.binder.ui.todo.detail.comment.CommentPresenterImpl;
import com.belrazo.binder.ui.todo.detail.comment.CommentView;
import com.belrazo.binder.ui.todo.detail.comment2.CommentEditPresenterImpl;
import com.belrazo.binder.ui.todo.detail.comment2.CommentEditView;
import com.belrazo.binder.ui.todo.list.TodoListPresenter;
import com.belrazo.binder.ui.todo.list.TodoListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * The to-do screens' presenters over the stand-in: the full add form, the to-do detail, its
 * attachments, comments and note, the assignee picker and the user's open to-dos.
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

    private static class DetailView extends RecordingFlowView implements TodoDetailView {
        TodoItem2 shown;
        boolean changed;

        @Override
        public void setTodo(TodoItem2 item) {
            shown = item;
        }

        @Override
        public void onTodoCopied() {
        }

        @Override
        public void onTodoChanged() {
            changed = true;
        }

        @Override
        public void onAttachmentsChanged() {
        }

        @Override
        public void onTodoMoved() {
        }

        @Override
        public void showMoveMode(boolean isMove) {
        }

        @Override
        public void showDueDate(long todoDueTime) {
        }
    }

    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    @Test
    public void theAddFormCreatesAToDoWithItsFields() {
        UserBinder entry = FlowSession.createUserBinder("Launch");
        Board board = new Board(entry.getBoardId());
        Member me = board.getMembers().get(0);
        AddTodoPresenterImpl presenter = new AddTodoPresenterImpl();
        final boolean[] closed = {false};
        AddTodoView form = new AddTodoView() {
            @Override
            public void onClose() {
                closed[0] = true;
            }

            @Override
            public void updateSubmitState() {
            }

            @Override
            public void showBinderMembers(List<com.belrazo.binder.model.entity.Bot> members) {
            }

            @Override
            public void showTeamMembers(List<Member> members) {
            }

            @Override
            public void onDataChanged() {
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showError(String message) {
            }
        };
        presenter.initialize(entry);
        presenter.attachView(form);
        idle();
        presenter.addTodo("Write notes", "For the launch", true, 1900000000000L, me, 1800000000000L, null);
        idle();
        assertTrue(closed[0]);

        TodoInteractorImpl2 todos = new TodoInteractorImpl2();
        todos.observeBinder(board, null);
        Result<List<TodoItem>> listed = new Result<>();
        todos.loadArchivedBinders(listed);
        idle();
        TodoItem created = listed.value.get(0);
        assertEquals("Write notes", created.getName());
        assertEquals("For the launch", created.getNote());
        assertTrue(created.isMarked());
        assertEquals(1900000000000L, created.getDueTime());
        assertEquals(1800000000000L, created.getReminderTime());
        assertEquals(me.getId(), created.getAssignee().getId());
        presenter.cleanup();
        todos.cleanup();
    }

    @Test
    public void theToDoDetailCompletesFlagsSchedulesAndDeletes() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Review");
        TodoDetailPresenter presenter = new TodoDetailPresenter();
        DetailView view = new DetailView();
        presenter.setBaseObject(todo);
        presenter.initialize(null);
        presenter.attachView(view);
        idle();
        assertEquals(todo.getId(), view.shown.getId());
        assertFalse("the screen stays open once loaded", view.changed);

        presenter.setTodoCompleted(true);
        presenter.setTodoFlagged(true);
        presenter.setDueDate(1900000000000L);
        presenter.setRemindMe(1800000000000L);
        idle();
        TodoItem2 stored = reread(todo);
        assertTrue(stored.isCompleted());
        assertTrue(stored.isMarked());
        assertEquals(1900000000000L, stored.getDueTime());
        assertEquals(1800000000000L, stored.getReminderTime());

        presenter.deleteTodo();
        idle();
        TodoInteractorImpl2 todos = new TodoInteractorImpl2();
        todos.observeBinder(board, null);
        Result<List<TodoItem>> listed = new Result<>();
        todos.loadArchivedBinders(listed);
        idle();
        assertTrue(listed.value.isEmpty());
        presenter.cleanup();
        todos.cleanup();
    }

    @Test
    public void attachmentsAreListedAndRemoved() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Collect");
        BinderFile file = new BinderFile();
        file.setObjectId(board.getObjectId());
        file.setId("file-1");
        TodoInteractorImpl attach = new TodoInteractorImpl();
        attach.registerListener(todo, null);
        attach.addBinders(Collections.<EntityBase>singletonList(file), new Result<Void>());
        idle();

        final List<EntityBase> shown = new ArrayList<>();
        AttachmentsPresenter presenter = new AttachmentsPresenter();
        class Screen extends Quiet implements AttachmentsView {
            @Override
            public void setData(List<EntityBase> attachments) {
                shown.clear();
                shown.addAll(attachments);
            }
        }
        presenter.initialize(todo);
        presenter.attachView(new Screen());
        idle();
        assertEquals(1, shown.size());

        presenter.deleteAttachment(shown.get(0));
        idle();
        assertTrue(shown.isEmpty());
        presenter.cleanup();
        attach.cleanup();
    }

    @Test
    public void commentsAreAddedAndTheNoteIsEdited() {
        Board board = FlowSession.createBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(board, "Discuss");
        final List<Feed> activities = new ArrayList<>();
        CommentPresenterImpl comments = new CommentPresenterImpl();
        class Thread extends Quiet implements CommentView {
            @Override
            public void showActivities(List<Feed> list) {
                activities.clear();
                activities.addAll(list);
            }

            @Override
            public void showComments(List<Member> members) {
            }
        }
        comments.initialize(todo);
        comments.attachView(new Thread());
        idle();
        int before = activities.size();
        comments.createComment("Agreed");
        idle();
        assertEquals(before + 1, activities.size());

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
        comments.cleanup();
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

    @Test
    public void myToDosAreTheOpenOnesAssignedToMe() {
        Board board = FlowSession.createBinder("Launch");
        Member me = board.getMembers().get(0);
        TodoItem2 mine = FlowSession.createTodo(board, "Mine");
        TodoItem2 done = FlowSession.createTodo(board, "Done");
        FlowSession.createTodo(board, "Nobody's");
        FlowSession.assignToMe(board, mine);
        FlowSession.assignToMe(board, done);
        TodoInteractorImpl complete = new TodoInteractorImpl();
        complete.registerListener(done, null);
        complete.setNotifications(true, new Result<Void>());
        idle();

        final List<TodoItem> shown = new ArrayList<>();
        TodoListPresenter presenter = new TodoListPresenter();
        presenter.initialize(null);
        presenter.attachView(new TodoListView() {
            @Override
            public void showTodos(List<TodoItem> items) {
                shown.addAll(items);
            }
        });
        idle();
        assertEquals(1, shown.size());
        assertEquals("Mine", shown.get(0).getName());
        presenter.cleanup();
    }
}
