package com.belrazo.sdk.common;

import java.util.List;

/**
 * A list of SDK objects that the host can read and watch.
 */
public interface BaseRepo<T> {
    List<T> getList();

    void setOnChangedListener(OnRepoChangedListener<T> listener);

    void cleanup();

    /**
     * Told about the items added, removed or changed in the list.
     */
    interface OnRepoChangedListener<T> {
        void onCreated(List<T> items);

        void onDeleted(List<T> items);

        void onUpdated(List<T> items);
    }
}
