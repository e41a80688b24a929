package com.belrazo.binder.pageselect;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;

import java.util.List;

/**
 * View that shows the sub folders and files of a binder folder.
 */
public interface FolderFilesView extends BaseView {

    /**
     * Either list may be null when it has not been loaded, and implementations must accept that.
     */
    void showContent(List<BinderFolder> folders, List<BinderFile> files);

}
