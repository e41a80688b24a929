/*
 * Callbacks the task detail presenter drives: showing the task, its attachments and its latest
 * activity, and reacting to closing, removal, uploads, saves, delete confirmation and a change in
 * what can be edited.
 */
package com.belrazo.binder.ui.todo.detail;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

public interface TodoDetailView extends BaseView {

    void showTodo(TodoItem2 item);

    void showAttachments(List<ReferencingFile> attachments);

    void onTodoClosed();

    void onTodoRemoved();

    void onAttachmentsUploaded();

    void onAttachmentSaved();

    /**
     * size is the total number of feeds, and latestFeed is the last one in that list.
     */
    void showLatestActivity(Feed latestFeed, int size);

    void showDeleteDialog();

    void refreshEditable();
}
