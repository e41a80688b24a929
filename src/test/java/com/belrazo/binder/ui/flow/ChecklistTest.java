package com.belrazo.binder.ui.flow;

import static com.belrazo.binder.ui.flow.FlowSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.vo.ChecklistItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The checklist screen's presenter over the stand-in: a checklist is made with its tasks, a task
 * is ticked, the checklist is deleted; a new checklist is also saved for reuse (the user's
 * checklists), which the existing-checklist picker lists and hands to the open checklist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    @Rule
    public FlowSession session = new FlowSession();

    private static class Screen implements ChecklistView, ExistChecklistView {
        NamedEntity checklist;
        List<Task> tasks;
        final List<Task> added = new ArrayList<>();
        final List<Task> updated = new ArrayList<>();
        List<Checklist> existing;
        Checklist picked;
        int completed;
        int failed;
        boolean deleted;

        @Override
        public void showChecklistTasks(NamedEntity checklist, List<Task> list) {
            this.checklist = checklist;
            this.tasks = list;
        }

        @Override
        public void onOperationFailed() {
            failed++;
        }

        @Override
        public void onOperationsCompleted() {
            completed++;
        }

        @Override
        public void onChecklistDeleted() {
            deleted = true;
        }

        @Override
        public void onCurrentChecklistDeleted() {
        }

        @Override
        public void onChecklistTasksAdded(List<Task> items) {
            added.addAll(items);
        }

        @Override
        public void onChecklistTasksRemoved(List<Task> response) {
        }

        @Override
        public void updateChecklistTasks(List<Task> list) {
            updated.addAll(list);
        }

        @Override
        public void onMemberChanged(Checklist member) {
            picked = member;
        }

        @Override
        public void onCurrentChecklistUpdated() {
        }

        @Override
        public void showChecklist(List<Checklist> checklistList) {
            existing = checklistList;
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
    }

    private static ChecklistItem item(String text) {
        ChecklistItem item = new ChecklistItem(0);
        item.setText(text);
        return item;
    }

    @Test
    public void aChecklistIsMadeTickedAndDeleted() {
        Board board = FlowSession.createBinder("Launch");
        ChecklistPresenter2 presenter = new ChecklistPresenter2();
        Screen screen = new Screen();
        presenter.initialize(FlowSession.flowOf(FlowSession.createTodo(board, "Release")));
        presenter.attachView(screen);
        idle();
        assertNull("no checklist yet", screen.checklist);

        presenter.createChecklist("Steps", null, Arrays.asList(item("Build"), item("Test")));
        idle();
        assertEquals(1, screen.completed);
        presenter.cancelChanges();
        idle();
        assertEquals("Steps", screen.checklist.getName());
        assertEquals(2, screen.tasks.size());

        ChecklistItem build = ChecklistItem.fromTask(screen.tasks.get(0));
        presenter.setItemChecked(build, true);
        idle();
        assertTrue(build.getTask().isCompleted());

        ExistChecklistPresenterImpl picker = new ExistChecklistPresenterImpl();
        Screen pickerScreen = new Screen();
        picker.initialize(FlowSession.flowOf(FlowSession.createTodo(board, "Next release")));
        picker.attachView(pickerScreen);
        idle();
        assertEquals("a new checklist is saved for reuse", 1, pickerScreen.existing.size());
        Checklist saved = pickerScreen.existing.get(0);
        assertEquals("Steps", saved.getName());
        assertEquals(Arrays.asList("Build", "Test"), saved.getTasks());
        picker.selectChecklist(saved);
        assertSame("the picked checklist reaches the open checklist screen", saved, screen.picked);

        presenter.deleteChecklist(screen.checklist);
        idle();
        assertTrue(screen.deleted);
        presenter.cleanup();
        picker.cleanup();
    }

    @Test
    public void aTakenNameIsSavedOnceAndAnUnknownChecklistFails() {
        Board board = FlowSession.createBinder("Errors");
        ChecklistPresenter2 first = new ChecklistPresenter2();
        Screen firstScreen = new Screen();
        first.initialize(FlowSession.flowOf(FlowSession.createTodo(board, "Plan")));
        first.attachView(firstScreen);
        idle();
        first.createChecklist("Steps", null, Arrays.asList(item("One")));
        idle();

        ChecklistPresenter2 second = new ChecklistPresenter2();
        Screen screen = new Screen();
        second.initialize(FlowSession.flowOf(FlowSession.createTodo(board, "Ship")));
        second.attachView(screen);
        idle();
        second.createChecklist("Steps", null, Arrays.asList(item("Two")));
        idle();
        assertEquals("the to-do still gets its checklist", 1, screen.completed);

        ExistChecklistPresenterImpl picker = new ExistChecklistPresenterImpl();
        Screen pickerScreen = new Screen();
        picker.initialize(FlowSession.flowOf(FlowSession.createTodo(board, "Later")));
        picker.attachView(pickerScreen);
        idle();
        assertEquals("a name already saved is not saved again", 1, pickerScreen.existing.size());
        assertEquals(Arrays.asList("One"), pickerScreen.existing.get(0).getTasks());

        NamedEntity unknown = new NamedEntity();
        unknown.setObjectId("board-unknown");
        unknown.setId("checklist-unknown");
        second.updateChecklist(unknown, "Renamed", null, null, null, null);
        idle();
        assertEquals(1, screen.failed);
        first.cleanup();
        second.cleanup();
        picker.cleanup();
    }
}
