/*
 * View contract adding one call the presenter makes when the note request completes.
 */
package com.belrazo.binder.ui.todo.detail.comment2;

import com.belrazo.binder.core.mvp.BaseView;

public interface CommentEditView extends BaseView {
    public void finishEditing();

}
