/*
 * Declares what an attachment screen must display: sub-files, feed search results, folders, files
 * and recent files, along with the empty state, size and type errors, item removal, clearing and
 * dialogs.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface SrAttachmentView extends BaseView {
    void showSubFiles(List<BinderFile> files);

    void showSearchResults(List<Feed> files);

    void showFolders(List<Feed> files);

    void showFiles(List<Feed> files);

    void showRecentFiles(List<Feed> files);

    void showEmptyState();

    void showFileSizeError();

    void showFileTypeError();

    void onItemRemoved(int position);

    void clearAttachments();

    void hideList();

    void showErrorDialog(int errorCode, String message);

    void dismissDialog();
}
