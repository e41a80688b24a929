/*
 * Contract for the presenter of the binder file list, tied through Presenter to a FileListView and
 * a Board. It covers loading and refreshing, creating, opening, renaming, moving and deleting
 * folders, and deleting, renaming, moving, copying, sharing, sending, downloading, exporting and
 * uploading files and pages, plus signing. Most operations return nothing, while the can and is
 * methods answer directly.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

/**
 * 空间文件操作的 Presenter，对应的视图为 {@link FileListView}。
 */
public interface FileListPresenter extends Presenter<FileListView, Board> {
    void loadFiles();

    void refreshList();

    void openFolder(BinderFolder folder);

    boolean isReadOnly();

    void deleteFolder2(BinderFolder folder);

    void deleteFiles3(List<BinderFile> entities);

    void sendFiles(String binderId, List<String> entities, ResultCallback<TodoItem2> callback);

    void deleteFile(BinderFile file);

    void renameFolder2(BinderFolder folder);

    void downloadFiles(List<BinderFile> selectedFiles);

    void exportFiles(List<BinderFile> selectedFiles);

    boolean canEdit();

    boolean canDelete();

    boolean canShare();

    void shareFile(BinderFile file);

    void renameFile2(BinderFile file, String value);

    void copyFiles(List<BinderFile> selectedFiles);

    void uploadPages(String binderId, List<Page> pages, boolean copy);

    void moveFile(BinderFile file);

    void moveFolder(BinderFolder folder, String includesFolder);

    void createFolder(String folderName);

    boolean isSignMode();

    boolean isSelectionMode();

    void signDocument(SignatureFile selectedSignature, String folderId);

    void createSignature(String signatureImageData, PageResource type, BinderFile signatureFile);

    void attachEntities(TodoItem2 todo, List<EntityBase> entities);
}
