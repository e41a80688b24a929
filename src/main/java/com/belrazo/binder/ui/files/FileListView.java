/*
 * Callbacks the file-list screen implements so its presenter can drive it. They cover loading and
 * error display, showing the folder and file lists, and one notification per finished operation,
 * such as deletion, move, copy, rename, export, upload and signature changes.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * 空间文件列表的视图接口，对空间中的文件进行操作。
 */
public interface FileListView extends BaseView {
    <T> void showMessage(T ctx, String title, String message, String btnLabel);
    void showError(int errCode, String hint);
    void showLoading();
    void hideLoading();
    /**
     * Takes the same arguments, in the same order, as FileListAdapter.setItems, with
     * showSignatureFolder in the insertSpecialItems slot.
     */
    void showItems(List<BinderFolder> folders, List<BinderFile> files, boolean showSignatureFolder, boolean isMySignTurn, long latestUpdatedTime);
    void onEntitiesLoaded(List<Member> entities);
    void onRefreshDone();
    void setSelectionEnabled(boolean selectionEnabled);
    void onShareStarted();
    void onShareDone();
    <T> void showResult(T ctx, int suc, String message);
    void onFilesDeleted(List<BinderFile> files);
    void onFoldersDeleted(List<BinderFolder> folders);
    void onDownloadStarted();
    void onFilesExported(List<BinderFile> files);
    void onSelectionCleared();
    void onPagesLoaded(List<Page> pages);
    void onFoldersMoved(BinderFolder oldFolder, BinderFolder newFolder);
    void onFileRenamed(String file, String newName, BinderFile binderFile);
    void onFilesCopied(List<BinderFile> files);
    void onUploadStarted();
    void onFoldersCopied(List<BinderFolder> folders);
    void onFoldersLoaded(List<BinderFolder> folders);
    void onFolderRenamed(BinderFolder newFolder);
    void onFolderCreated(BinderFolder newFolder);
    void onSignaturesLoaded(List<SignatureFile> list);
    void onSignatureDeleted(UserBinder b);
    void onSignatureSaved();
    void onEntitiesAttached(List<Bot> entities);
    void onSignatureCreated(UserBinder binder);
    void onFilesMoveFailed();
}
