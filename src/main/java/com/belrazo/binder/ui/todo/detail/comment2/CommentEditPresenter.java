/*
 * Presenter contract for a to-do item's note editor, with one call that submits the new note.
 */
package com.belrazo.binder.ui.todo.detail.comment2;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.TodoItem2;

public interface CommentEditPresenter extends Presenter<CommentEditView, TodoItem2> {
    public void updateNote(String note);
}
