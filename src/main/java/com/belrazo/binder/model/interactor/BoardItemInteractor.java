/*
 * Declares the callback-based contract for a board's UserBinder items: creating, updating,
 * completing, reopening, deleting, inviting to and retrieving them. Results come back through
 * ResultCallback rather than return values. A single ItemListener set with setListener receives
 * batches of added, removed and changed items, and cleanup ends that interaction.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

public interface BoardItemInteractor {
    /**
     * Each callback receives a whole batch of items that were added, removed or changed together.
     */
    interface ItemListener {
        void onItemsAdded3(List<UserBinder> items);

        void onItemsRemoved2(List<UserBinder> items);

        void onItemsChanged(List<UserBinder> items);
    }

    void createItem(final UserBinder userBinder, String name, String assignee_id, long createTime, long creteBy, String message, String icon, boolean handled, String autoUpdate, String order, final ResultCallback<UserBinder> callback);

    void createItemWithId(String binderId, long startTime, long dueTime, String name, String assigneeId, String assignee, boolean finished, String color, final ResultCallback<UserBinder> callback);

    void deleteItem(final UserBinder item, final ResultCallback<UserBinder> callback);

    void updateItem(final UserBinder item, String name, long dueTime, long createTime, String createBy, String description, boolean hasShortcuts, String iconId, String order, final ResultCallback<UserBinder> callback);

    void completeItem(final UserBinder todo, final ResultCallback<UserBinder> callback);

    void inviteUsers(final UserBinder item, String message, final InviteesVO invitees, final ResultCallback<Void> callback);

    void reopenItem(final UserBinder item, final ResultCallback<UserBinder> callback);

    /**
     * offset and limit page through the items, while retrieveAllItems asks for the full
     * collection.
     */
    void retrieveItems(long offset, long limit, ResultCallback<Collection<UserBinder>> callback);

    void setListener(final BoardItemInteractor.ItemListener listener);

    void retrieveAllItems(ResultCallback<Collection<UserBinder>> callback);

    void cleanup();
}
