/*
 * Actions a task detail screen asks of its presenter: changing the flag, due date, reminder, name
 * and completion, deleting the task or an attachment, and passing in the write permission and an
 * event tag.
 */
package com.belrazo.binder.ui.todo.detail;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;

public interface TodoDetailPresenter extends Presenter<TodoDetailView, TodoItem2> {

    void flagTodo(boolean flag);

    /**
     * The implementation handles only bus events whose start-from tag matches this value or that
     * carry no tag.
     */
    void setStartFromTag(int startFromTag);

    void setDueDate(long due);

    void deleteTodo();

    void setRemindMe(long time);

    void updateName(String name);

    void completeTodo(boolean isCompleted);

    void setCanWrite(boolean canWrite);

    void deleteAttachment(ReferencingFile entity);

    void removeTodoReminder();
}
