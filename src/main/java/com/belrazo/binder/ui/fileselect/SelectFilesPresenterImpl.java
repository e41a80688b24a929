package com.belrazo.binder.ui.fileselect;

import android.os.Bundle;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder picker: browses the binder's folders one level at a time, creates a folder in the
 * folder browsed, and hands the chosen folder to the screen that opened the picker. The choice is
 * an ActionPayload on the EventBus, of the type the opener put as "action_id", with the target
 * binder; its extras are the opener's arguments plus "BinderFolderVO" (the chosen folder, none
 * for the top level) and "arg_file_list" (the names of the files already there, so copies get
 * names of their own).
 */
public class SelectFilesPresenterImpl extends BasePresenter<SelectFilesView, Board>
        implements SelectFilesPresenter, SignatureInteractor2.SignatureItemsListener {
    private static final String TAG = "SelectFilesPresenterImpl";

    private SignatureInteractor2 interactor;
    private BinderFolder folder;
    private List<BinderFolder> folders;
    private List<BinderFile> files;

    /**
     * lazyUnloadBoard: whether the opener unloads its board lazily. The picker loads no board of
     * its own (only folder lists, dropped at cleanup), so it has nothing to keep for it.
     */
    public SelectFilesPresenterImpl(boolean lazyUnloadBoard) {
    }

    @Override
    public void initialize(Board board) {
        interactor = new PublicLinkInteractorImpl();
        interactor.init(board, this, null);
    }

    @Override
    public void attachView(SelectFilesView view) {
        super.attachView(view);
        load();
    }

    @Override
    public void selectFolder(BinderFolder folder) {
        this.folder = folder;
        load();
    }

    /**
     * Lists the sub folders, then the files, of the folder browsed, and shows the folders (the
     * files only name the copies).
     */
    private void load() {
        if (interactor == null) {
            return;
        }
        showProgress();
        interactor.subscribeSubFolders(folder, new ResultCallback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> result) {
                folders = result;
                interactor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> result) {
                        files = result;
                        hideProgress();
                        if (view != null) {
                            view.showItems(folders, null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        onLoadError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                onLoadError(errorCode, message);
            }
        });
    }

    private void onLoadError(int errorCode, String message) {
        Log.e(TAG, "load: errorCode={}, message={}", errorCode, message);
        hideProgress();
        showError(message);
    }

    /**
     * Creates the folder in the folder browsed; the new folder reaches the list through
     * onFoldersAdded.
     */
    @Override
    public void createFolder(String name) {
        if (interactor == null) {
            return;
        }
        showProgress();
        interactor.createFolder(name, folder, new ResultCallback<BinderFolder>() {
            @Override
            public void onCompleted(BinderFolder result) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }

    @Override
    public void onSelectionConfirmed(UserBinder binder, Bundle args) {
        Bundle extras = args != null ? new Bundle(args) : new Bundle();
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            extras.putParcelable(BinderFolderVO.NAME, Parcels.wrap(folderVO));
        }
        ArrayList<String> names = new ArrayList<>();
        if (files != null) {
            for (BinderFile file : files) {
                names.add(file.getName());
            }
        }
        extras.putStringArrayList("arg_file_list", names);
        ActionPayload payload = new ActionPayload(binder, extras.getInt("action_id"));
        payload.setData(extras);
        payload.setExtras(extras);
        Log.d(TAG, "onSelectionConfirmed: action {}, folder {}", payload.getType(), folder);
        EventBus.getDefault().post(payload);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> entries) {
        if (view != null) {
            view.addFolders(entries);
        }
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> entries) {
        load();
    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> entries) {
        load();
    }

    @Override
    public void onBinderFilesAdded(List<BinderFile> entries) {
        load();
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> entries) {
        load();
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> entries) {
        load();
    }

    @Override
    public void onSignaturesCleared() {
    }

    @Override
    public void onPagesAdded(List<Page> entries) {
    }

    @Override
    public void onPagesUpdated(List<Page> entries) {
    }

    @Override
    public void onPagesDeleted(List<Page> entries) {
    }

    @Override
    public void onFolderUpdated(BinderFolder folder) {
        if (view != null) {
            view.onFolderUpdated(folder);
        }
    }
}
