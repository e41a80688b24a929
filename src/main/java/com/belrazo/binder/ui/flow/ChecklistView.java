package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.Task;

import java.util.List;

/**
 * View for the checklist screen. showChecklistTasks receives null for both the checklist and the
 * list when no checklist exists yet.
 */
public interface ChecklistView extends BaseView {

    /**
     * Shows passed list of tasks
     *
     * @param list The list of tasks to show
     */
    void showChecklistTasks(NamedEntity checklist, List<Task> list);

    /**
     * Called when a pending operation failed and no operation is pending anymore
     */
    void onOperationFailed();

    /**
     * Called when all pending operations completed
     */
    void onOperationsCompleted();

    /**
     * Called when a checklist has been deleted
     */
    void onChecklistDeleted();

    /**
     * Notify that the currently viewing checklist has been deleted
     */
    void onCurrentChecklistDeleted();

    /**
     * Shows added tasks
     *
     * @param items Added tasks
     */
    void onChecklistTasksAdded(List<Task> items);

    /**
     * Notify that tasks have been removed
     *
     * @param response List of removed tasks
     */
    void onChecklistTasksRemoved(List<Task> response);

    /**
     * Notify that tasks have been updated
     *
     * @param tasks list of updated tasks.
     */
    void updateChecklistTasks(List<Task> tasks);

    /**
     * Notify current checklist's member changed
     *
     * @param member The changed member
     */
    void onMemberChanged(Checklist member);

    /**
     * Called when a binder-list load reports the same instance that the presenter holds as its
     * current checklist.
     */
    void onCurrentChecklistUpdated();
}
