/*
 * Declares a board contract whose nested listener receives lists of task steps and referencing
 * files as they are loaded, added or removed; invitees for a task report through that listener,
 * while notifications return through a result callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.WorkflowTask;

import java.util.List;

public interface BoardInteractor4 {

    public interface Listener {
        void onInviteesLoaded(List<WorkflowTask.TaskStep> invitees);

        void onInviteesAdded(List<WorkflowTask.TaskStep> invitees);

        void onInviteesRemoved(List<WorkflowTask.TaskStep> invitees);

        void onItemsDeleted(List<ReferencingFile> items);

        void onItemsAdded2(List<ReferencingFile> items);

        void onItemsLoaded2(List<ReferencingFile> items);
    }

    void refresh();

    void loadInvitees(WorkflowTask todo, Listener listener);

    void loadNotifications(ResultCallback<List<ReferencingFile>> callback);

    void cleanup();
}
