package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

/**
 * Files appear as Feed items both in the listener events and in the fetchBinderFiles result.
 * uploadFile accepts any EntityBase subtype.
 */
public interface FileInteractor {
    /**
     * The listener interface used to receive all event related BinderFiles
     */
    interface BinderFileListener {
        /**
         * Called when binder files added
         *
         * @param files the array list of files
         */
        void onFilesAdded(List<Feed> files);

        /**
         * Called when binder files updated
         *
         * @param files the array list of files
         */
        void onFilesUpdated(List<Feed> files);

        /**
         * Called when binder files removed
         *
         * @param files the array list of files
         */
        void onFilesRemoved(List<Feed> files);
    }

    /**
     * @param entity the binder or post object
     * @param listener the BinderFileListener
     */
    <T extends EntityBase> void uploadFile(T entity, BinderFileListener listener);

    /**
     * Clean up the instance when it is no longer used
     */
    void cleanup();

    /**
     * Fetches binder files
     *
     * @param callback the callback interface to receive data
     */
    void fetchBinderFiles(final ResultCallback<List<Feed>> callback);

}
