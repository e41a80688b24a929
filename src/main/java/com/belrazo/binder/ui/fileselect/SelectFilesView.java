package com.belrazo.binder.ui.fileselect;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;

import java.util.List;

/**
 * The folder picker's screen: the sub folders and files of the folder being browsed.
 */
public interface SelectFilesView extends BaseView {

    /**
     * Replaces the list with the folder's sub folders and files.
     */
    void showItems(List<BinderFolder> folders, List<BinderFile> files);

    /**
     * Folders that appeared in the folder being browsed, e.g. one just created.
     */
    void addFolders(List<BinderFolder> folders);

    /**
     * Browses the folder (null: the binder's top level).
     */
    void setSelectedFolder(BinderFolder folder);

    void onFolderUpdated(BinderFolder folder);

    void onFolderChanged(BinderFolder oldFolder, BinderFolder newFolder);
}
