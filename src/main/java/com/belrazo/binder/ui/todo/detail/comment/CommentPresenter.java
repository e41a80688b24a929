/*
 * Declares how a comment screen, bound to a to-do item, asks its presenter to create, edit or
 * delete comments.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoItem2;

public interface CommentPresenter extends Presenter<CommentView, TodoItem2> {
    void createComment(String text);

    void deleteComment(PostEntity comment);

    void updateComment(PostEntity comment, String text);
}
