/*
 * Declares folder, file, page and signature-file operations on one binder, with three listener
 * contracts: SignatureFilesListener for signature-file lists, SignatureListener for file and page
 * lists plus a single folder update, and SignatureItemsListener, which adds folder list events.
 * Operations that return data use ResultCallback with a typed value or PreviewCallback, and those
 * that only report completion use ResultCallback<Void>.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * Contract for signature operations on a binder. Results arrive through ResultCallback or
 * PreviewCallback, and pushed changes arrive through the listeners passed to init.
 */
public interface SignatureInteractor2 {

    void cleanup();

    /**
     * The itemsListener given here is the one setListener later replaces; filesListener has no
     * separate setter in this interface.
     */
    void init(Board binder, SignatureItemsListener itemsListener, SignatureFilesListener filesListener);

    void subscribeSubFolders(BinderFolder folder, ResultCallback<List<BinderFolder>> callback);

    void subscribeSubFiles(BinderFolder folder, ResultCallback<List<BinderFile>> callback);

    /**
     * The subscribe methods return their first list through ResultCallback, while loadFolders and
     * the request methods answer through PreviewCallback.
     */
    void subscribeSignatureFiles(ResultCallback<List<SignatureFile>> callback);

    void loadFolders(List<BinderFolder> folders, PreviewCallback callback);

    void requestFolderViewUrl(BinderFolder folder, PreviewCallback callback);

    void requestPublicViewUrl(BinderFile file, PreviewCallback callback);

    void requestPublicViewUrls(List<BinderFile> files, List<Page> pages, PreviewCallback callback);

    /**
     * Unlike the other file operations, this takes no callback, so it reports no result or error
     * to the caller.
     */
    void shareEntity(BinderFile file, long fileSize);

    void createFolder(String name, BinderFolder parent, ResultCallback<BinderFolder> callback);

    void renameFolder(BinderFolder folder, String name, ResultCallback<Void> callback);

    void deleteFolder(BinderFolder folder, boolean enabled, ResultCallback<Void> callback);

    /**
     * The answer to the name check comes back as a Boolean through the callback.
     */
    void checkFolderName(String name, BinderFolder parent, ResultCallback<Boolean> callback);

    /**
     * Returns the resulting BinderFile list, while moveFiles and movePages report only completion.
     */
    void copyFiles(List<BinderFile> files, String type, BinderFolder folder, List<String> keys, boolean existing, boolean flatten,  ResultCallback<List<BinderFile>> callback);

    void moveFiles(List<BinderFile> files, Board from, BinderFolder fromFolder, List<String> pageIds, ResultCallback<Void> callback);

    void movePages(List<Page> pages, String type, BinderFolder folder, ResultCallback<Void> callback);

    void prepareSignatureFiles(List<BinderFile> files, Board binder, BinderFolder folder, ResultCallback<List<BinderFile>> callback);

    void deleteFile(BinderFile file, ResultCallback<Void> callback);

    void deleteFiles(List<BinderFile> files, ResultCallback<Void> callback);

    void renameFile(BinderFile file, String newName, ResultCallback<Void> callback);

    void emailPublicViewUrl(List<BinderFolder> dropedFolders, List<BinderFile> dropedFiles, List<Page> dropedPages, List<String> ids, String name, ResultCallback<Void> callback);

    /**
     * Cancels the upload of a file still being uploaded.
     */
    void cancelUpload(BinderFile file, ResultCallback<Void> callback);

    /**
     * Replaces the listener of folder, file and page changes given to init; null clears it.
     */
    void setListener(SignatureItemsListener itemsListener);

    interface SignatureFilesListener {

        void onSignatureFilesAdded(List<SignatureFile> entries);

        void onSignatureFilesUpdated(List<SignatureFile> entries);

        void onSignatureFilesRemoved(List<SignatureFile> entries);
    }

    /**
     * Every event but onFolderUpdated carries a list, and onSignaturesCleared carries nothing.
     */
    interface SignatureListener {

        void onSignaturesCleared();

        void onBinderFilesAdded(List<BinderFile> entries);

        void onBinderFilesUpdated(List<BinderFile> entries);

        void onBinderFilesDeleted(List<BinderFile> entries);

        void onPagesAdded(List<Page> entries);

        void onPagesUpdated(List<Page> entries);

        void onPagesDeleted(List<Page> entries);

        void onFolderUpdated(BinderFolder folder);
    }

    /**
     * init and setListener take this type, so an implementation must handle the folder list events
     * as well as every SignatureListener event.
     */
    interface SignatureItemsListener  extends SignatureListener {

        void onFoldersAdded(List<BinderFolder> entries);

        void onFoldersUpdated(List<BinderFolder> entries);

        void onFoldersDeleted(List<BinderFolder> entries);
    }
}
