package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.SessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.binder.common.BinderLoadResult;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A binder's to-dos over the stand-in backend: created in a new binder, listed, pushed and
 * reordered; and the checks the binder interactors make before and after a request.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoInteractorsTest {

    @Rule
    public SessionRule session = new SessionRule();

    @Before
    public void signIn() {
        SessionRule.signIn("alice@example.com", "alice-pass");
    }

    /**
     * Creates a binder through BinderInteractorImpl, drains the looper so the callback has run,
     * fails on an error, and wraps the new board id in a Board for the interactors.
     */
    private Board createBinder(String name) {
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder(name, created);
        idle();
        assertNull(created.error);
        return new Board(created.value.getBoardId());
    }

    /**
     * Maps to-dos to their names in list order, so that orders can be compared as plain strings.
     */
    private static List<String> names(List<? extends TodoItem> todos) {
        List<String> names = new ArrayList<>();
        for (TodoItem todo : todos) {
            names.add(todo.getName());
        }
        return names;
    }

    @Test
    public void todosAreCreatedPushedAndReordered() {
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        final List<TodoItem> added = new ArrayList<>();
        final List<TodoItem> changed = new ArrayList<>();
        // The listener collects pushed adds and changes, and any removal fails the test.
        todos.observeBinder(createBinder("Launch"), new TodoListInteractor.BinderListener() {
            @Override
            public void onBindersAdded(List<TodoItem> binders) {
                added.addAll(binders);
            }

            @Override
            public void onBindersChanged(List<TodoItem> binders) {
                changed.addAll(binders);
            }

            @Override
            public void onBindersRemoved(List<TodoItem> binders) {
                fail("nothing is removed");
            }
        });
        Result<List<TodoItem>> subscribed = new Result<>();
        // The result is read without idling, so loadBinders must report at once; a new binder has
        // no to-dos.
        todos.loadBinders(subscribed);
        assertEquals(0, subscribed.value.size());

        List<TodoItem2> created = new ArrayList<>();
        for (String name : new String[]{"Draft plan", "Review", "Publish"}) {
            Result<TodoItem2> todo = new Result<>();
            todos.createBinder(name, "note", null, todo);
            created.add(todo.value);
        }
        idle();
        assertEquals(Arrays.asList("Draft plan", "Review", "Publish"), names(created));
        // The pushed adds must be the same to-dos, in creation order.
        assertEquals(created, added);

        Result<Void> first = new Result<>();
        // With a null second argument Publish moves to the front (Publish, Draft plan, Review).
        // Moving Draft plan after Review then gives Publish, Review, Draft plan.
        todos.reorderBinders(created.get(2), null, first);
        Result<Void> afterReview = new Result<>();
        todos.reorderBinders(created.get(0), created.get(1), afterReview);
        idle();
        assertTrue(first.done && afterReview.done);
        assertNull(first.error);
        // Only the moved to-do is pushed as changed for each reorder, in call order.
        assertEquals(Arrays.asList(created.get(2), created.get(0)), changed);

        Result<List<TodoItem>> listed = new Result<>();
        todos.loadArchivedBinders(listed);
        idle();
        // The list loaded afterwards reflects both moves.
        assertEquals(Arrays.asList("Publish", "Review", "Draft plan"), names(listed.value));
        todos.cleanup();
    }

    @Test
    public void emptyIdsAndFailedResponsesReachTheCallers() {
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        // Bound without a listener; only callbacks and exceptions are checked here.
        todos.observeBinder(createBinder("Errors"), null);
        try {
            // An empty name throws at once instead of reaching the callback.
            todos.createBinder("", null, null, new Result<TodoItem2>());
            fail("an empty to-do name is refused");
        } catch (IllegalArgumentException expected) {
        }
        Result<Void> nothingToMove = new Result<>();
        // With nothing to move, the callback is never called, which is checked at the end.
        todos.reorderBinders(null, null, nothingToMove);
        TodoItem2 unknown = new TodoItem2();
        unknown.setId("todo-unknown");
        Result<Void> unknownMoved = new Result<>();
        // A to-do id the backend does not know comes back as 404.
        todos.reorderBinders(unknown, null, unknownMoved);

        Result<UserBinder> noId = new Result<>();
        // An empty binder id is reported as 400 on the callback, not thrown.
        new BinderInteractorImpl().fetchBinder("", noId);
        Result<Void> unbound = new Result<>();
        // addMembers on an interactor bound to no binder reports 400.
        new MemberRequestInteractorImpl().addMembers("hello", null, null, unbound);

        FileInteractor2 loader = new FileInteractor2();
        final List<Integer> loadErrors = new ArrayList<>();
        // A failed load must reach the state listener through onError2 as well as the callback; an
        // online change must not be reported.
        loader.registerStateListener(new BoardInteractor3.NoOpStateListener() {
            @Override
            public void onError2(int code, String message) {
                loadErrors.add(code);
            }

            @Override
            public void onWarning(int code, String message) {
            }

            @Override
            public void onOnlineChanged(boolean isOnline) {
                fail("an unknown binder never loads");
            }
        });
        Result<BinderLoadResult> load = new Result<>();
        loader.fetchUserProfile("board-unknown", load);
        idle();

        // Every call above is drained by the single idle, so each outcome is read only here.
        assertFalse(nothingToMove.done);
        assertEquals(Integer.valueOf(404), unknownMoved.error);
        assertEquals(Integer.valueOf(400), noId.error);
        assertEquals(Integer.valueOf(400), unbound.error);
        assertEquals(Integer.valueOf(404), load.error);
        assertEquals(Arrays.asList(404), loadErrors);
    }

    @Test
    public void openTodoHearsItsChangesAndItsDeletionOnly() {
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.observeBinder(createBinder("Open to-do"), null);
        Result<TodoItem2> created = new Result<>();
        todos.createBinder("Call the bank", "note", null, created);
        idle();
        final List<String> heard = new ArrayList<>();
        TodoInteractorImpl todo = new TodoInteractorImpl();
        // The labels record which listener method ran; the member, attachment and feed methods
        // record nothing.
        todo.registerListener(created.value, new EntityInteractor.BinderListener() {
            @Override
            public void onMembersUpdated2(List<com.belrazo.binder.model.entity.ReferencingFile> users) {
            }

            @Override
            public void onMembersRemoved2(List<com.belrazo.binder.model.entity.ReferencingFile> users) {
            }

            @Override
            public void onAttachmentsUpdated(List<com.belrazo.binder.model.entity.ReferencingFile> users) {
            }

            @Override
            public void onBindersAdded(List<com.belrazo.binder.model.entity.Feed> binders) {
            }

            @Override
            public void onBindersChanged(List<com.belrazo.binder.model.entity.Feed> binders) {
            }

            @Override
            public void onBindersLoaded2(List<com.belrazo.binder.model.entity.Feed> binders) {
                heard.add("loaded");
            }

            @Override
            public void onSyncStarted() {
                heard.add("changed");
            }

            @Override
            public void onSyncFinished() {
                heard.add("deleted");
            }

            @Override
            public void onSyncFailed() {
                heard.add("reminder");
            }
        });
        idle();
        // Changing the to-do's text must fire onSyncStarted, recorded as changed.
        todo.removeByKey("Call the bank today", null);
        idle();
        // A call with a time in epoch milliseconds must fire onSyncFailed, recorded as reminder.
        todo.leaveBinder(2000000000000L, null);
        idle();
        // The initial load, the edit and the timed call each fire exactly one method, in this
        // order.
        assertEquals(Arrays.asList("loaded", "changed", "reminder"), heard);
        todo.syncAll(null);
        idle();
        // syncAll must end with onSyncFinished, recorded as deleted.
        assertEquals("deleted", heard.get(heard.size() - 1));
        todo.cleanup();
        todos.cleanup();
    }
}
