package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.interactor.UserInteractor;

import com.belrazo.binder.model.interactor.SessionRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * Starts the client as the app does (SessionManager over a fresh stand-in backend), signs alice
 * in, and makes the binders and to-dos the flow and to-do tests work on.
 */
public class FlowSession extends SessionRule {
    @Override
    protected void before() throws Throwable {
        super.before();
        Result<Void> login = new Result<>();
        UserInteractor.getInstance().login("alice@example.com", null, "alice-pass", null, false, login);
        idle();
        assertNull(login.error);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Board createBinder(String name) {
        return new Board(createUserBinder(name).getBoardId());
    }

    /**
     * A new binder as the signed-in user's binder entry (what screens opened on a binder get).
     */
    public static UserBinder createUserBinder(String name) {
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder(name, created);
        idle();
        assertNull(created.error);
        return created.value;
    }

    public static TodoItem2 createTodo(Board board, String name) {
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.observeBinder(board, null);
        Result<TodoItem2> todo = new Result<>();
        todos.createBinder(name, null, null, todo);
        idle();
        todos.cleanup();
        assertNull(todo.error);
        return todo.value;
    }

    /**
     * Assigns the to-do to the signed-in user (the first member of its binder, who made it).
     */
    public static void assignToMe(Board board, TodoItem2 todo) {
        TodoInteractorImpl assign = new TodoInteractorImpl();
        assign.registerListener(todo, null);
        Result<Void> done = new Result<>();
        assign.setRole(board.getMembers().get(0), true, done);
        idle();
        assign.cleanup();
        assertNull(done.error);
    }

    /**
     * The flow of an item: the item's own id names it.
     */
    public static BinderFlow flowOf(TodoItem2 todo) {
        BinderFlow flow = new BinderFlow();
        flow.setObjectId(todo.getObjectId());
        flow.setId(todo.getId());
        return flow;
    }

}
