package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SortableItem;

import java.util.List;

/**
 * Item interactor to fetch and list items.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface ItemInteractor {

    /**
     * Fetch the item by using the key string.
     *
     * @param key the fetch key string.
     * @param cb  ResultCallback.
     */
    void fetchByKey(String key, ResultCallback<OrgUser> cb);

    /**
     * Fetch the item by using its id.
     *
     * @param id the item id.
     * @param cb ResultCallback
     */
    void fetchById(String id, ResultCallback<OrgUser> cb);

    /**
     * Fetch the item by using its name.
     *
     * @param name the item name
     * @param cb   ResultCallback.
     */
    void fetchByName(String name, ResultCallback<OrgUser> cb);

    /**
     * List items with the criteria.
     *
     * @param sortOn      how to sort
     * @param keyword     search keyword.
     * @param startIndex  start index
     * @param pageSize    how many to fetch.
     * @param resultCallback ResultCallback
     */
    void list(final SortableItem sortOn, final String keyword, final int startIndex, final int pageSize, ResultCallback<List<OrgUser>> resultCallback);

    /**
     * Release resources.
     */
    void cleanup();
}
