/*
 * Declares the operations on binders, which are typed as AgentDevice, and on the document files
 * inside them: listing, downloading, renaming and removing binders, adding documents, and looking
 * up another member's binders. Results arrive asynchronously. They come either through the generic
 * ResultCallback or through the nested listener interfaces. Those interfaces split change
 * notifications into added, updated and removed lists, or report a finished download separately
 * from an error code and message.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

/**
 * <p>
 * Binder Interactor.
 * provide methods: retrieve binders, download binder, rename binder, download file entry etc.
 * <p>
 */
public interface BinderInteractor {

    void downloadBinder(AgentDevice binder, final BinderDownloadListener listener);

    String getBinderId();

    void removeBinder(AgentDevice binder);

    void addDocumentToBinder(AgentDevice binder, FileEntry file, String filePath,
                             ResultCallback<Void> callback);

    void retrieveMemberBinders(User2 member, BinderListListener listener);

    void downloadDocument(FileEntry file, final DocumentDownloadListener listener);

    void retrieveBinders(ResultCallback<List<AgentDevice>> callback);

    void renameBinder(AgentDevice binder, String newName);

    void cleanup();

    public interface BinderListListener {

        void onBindersAdded(List<AgentDevice> added);

        void onBindersUpdated(List<AgentDevice> updated);

        void onBindersRemoved(List<AgentDevice> removed);
    }

    interface DocumentDownloadListener {
        void onDocumentDownloaded(FileEntry file);

        void onError(int errCode, String errMsg);
    }

    interface BinderDownloadListener {
        void onBinderDownloaded(AgentDevice binder);

        void onError(int errCode, String errMsg);
    }
}
