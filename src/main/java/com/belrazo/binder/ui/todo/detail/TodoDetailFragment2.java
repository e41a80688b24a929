package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BaseListFragment;
import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.util.Log;

public class TodoDetailFragment2<P extends Presenter> extends BaseListFragment<P> {
    private static final String TAG = TodoDetailFragment2.class.getSimpleName();
    protected String todoId;
    protected String todoObjectId;
    protected String binderId;
    protected TodoItem2 todo;
    protected Board binder;
    protected boolean canWrite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must return a bundle here; an absent key only leaves the matching id null.
        todoId = getArguments().getString("todo_id");
        todoObjectId = getArguments().getString("todo_object_id");
        binderId = getArguments().getString("binder_id");
        todo = new TodoItem2();
        todo.setId(todoId);
        todo.setObjectId(todoObjectId);
        binder = new Board();
        binder.setObjectId(binderId);
        canWrite = ConversationUtils.isRelationBlocked(binder);

        Log.i(TAG, "mTodoId = {}, mTodoObjectId = {}, mBinderId = {}, mCanWrite = {}", todoId, todoObjectId, binderId, canWrite);
    }
}
