package com.belrazo.binder.pageselect;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.files.FileItem;

import java.util.List;

/**
 * The presenter of a folder's sub folders and files (FolderFilesPresenter): it opens a folder of
 * the binder it is initialized with, and hands on the items picked for an action.
 */
public interface FolderFilesController extends Presenter<FolderFilesView, Board> {

    /**
     * Shows the folder's sub folders and files; null is the binder's top level.
     */
    void onFolderSelected(BinderFolder folder);

    /**
     * Posts the items with the action named by "action_id" in args.
     */
    void onActionSelected(List<FileItem> items, Bundle args);
}
