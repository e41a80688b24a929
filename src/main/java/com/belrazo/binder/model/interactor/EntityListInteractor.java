package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderItem;

import java.util.List;

/**
 * Loads and refreshes the binder item list. Later changes reach an EntityListListener registered
 * by item ID.
 */
public interface EntityListInteractor {
    void refreshItems(ResultCallback<List<BinderItem>> callback);

    void loadItems(ResultCallback<List<BinderItem>> callback);

    /**
     * Adds a listener to the given ID.
     *
     * @param id Entity item's ID
     * @param listener Listener to add.
     */
    void addListener(String id, EntityListListener listener);

    void cleanup();

    /**
     * Callbacks for changes to the item list.
     */
    interface EntityListListener {
        void onItemsLoaded(List<BinderItem> items);

        void onItemsUpdated(List<BinderItem> items);

        void onItemsRemoved(List<BinderItem> items);
    }

}
