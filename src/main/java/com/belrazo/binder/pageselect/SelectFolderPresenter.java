/*
 * Feeds SelectPageView with the sub folders and files of the folder picked in the page picker. Any
 * folder, file or page change reported through its SignatureItemsListener methods, a new folder
 * selection, and every online change re-run one refresh routine. That routine clears both stored
 * lists, subscribes for each list and pushes the current pair to the view. setBinder creates both
 * interactors and stores the binder id, so it must precede attachView and any refresh. cleanup
 * tears everything down.
 */
package com.belrazo.binder.pageselect;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.BoardInteractor3.MemberEntry;
import com.belrazo.binder.model.interactor.BoardInteractor3.StateListener;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.SignatureInteractor2.SignatureItemsListener;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The basic presenter for SelectPageFragment.
 */
public class SelectFolderPresenter extends BasePresenter<SelectPageView, Board> implements SelectPagePresenter, SignatureItemsListener {

    private static final String TAG = "SelectFolderPresenter";
    /**
     * Made by createInteractor in setBinder and handed this presenter as its listener; cleanup
     * sets it to null.
     */
    private SignatureInteractor2 folderInteractor;
    /**
     * Holds the FileInteractor2 from setBinder, typed as BoardInteractor3; attachView registers
     * its state listener here.
     */
    private BoardInteractor3 eventInteractor;
    private Board binder;
    private String binderId;
    /**
     * null until onFolderSelected, and passed unchanged, null or not, to both subscriptions.
     */
    private BinderFolder folder = null;
    /**
     * Each reference is set to null when a refresh starts and filled by its callback, so the view
     * can get null for a list that has not arrived.
     */
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();

    @Override
    public void setBinder(Board binder) {
        this.binder = binder;

        // binder must be non-null: its object id is read below.
        folderInteractor = createInteractor();
        folderInteractor.init(this.binder, this, null);

        eventInteractor = new FileInteractor2();
        binderId = binder.getObjectId();
    }

    public void initialize(Board binder) {
        setBinder(binder);
    }

    /**
     * Package-private factory that a subclass in this package can override; the default is
     * PublicLinkInteractorImpl.
     */
    SignatureInteractor2 createInteractor() {
        return new PublicLinkInteractorImpl();
    }

    /**
     * Requires folderInteractor, so it only works after setBinder and before cleanup.
     */
    private void refreshContent() {
        Log.i(TAG, "getFoldersAndFiles");
        if (null != view) {
            view.showProgress();
        }

        // Clearing first keeps the immediate showContent call from pairing the previous folder's
        // lists with the new folder.
        subFolders.set(null);
        subFiles.set(null);
        folderInteractor.subscribeSubFolders(folder, new ResultCallback<List<BinderFolder>>() {

            @Override
            public void onCompleted(List<BinderFolder> subFolders) {
                // Qualified because the parameter has the same name as the field.
                SelectFolderPresenter.this.subFolders.set(subFolders);
                showCurrentContent();
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only logged; the list stays null and no further showContent is triggered.
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message);
            }
        });

        folderInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                subFiles.set(files);
                showCurrentContent();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
            }
        });

        // This is called straight after subscribing, and again as each callback completes, so the
        // view is updated with the lists once they arrive. Progress is hidden in every case.
        showCurrentContent();
    }

    /**
     * Sends whatever both references hold right now; does nothing while no view is attached.
     */
    private void showCurrentContent() {
        if (null != view) {
            view.hideProgress();
            view.showContent(subFolders.get(), subFiles.get());
        }
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        refreshContent();
    }

    @Override
    public void onSignaturesCleared() {
        refreshContent();
    }

    @Override
    public void onPagesUpdated(List<Page> binderFiles) {
        refreshContent();
    }

    @Override
    public void onBinderFilesAdded(List<BinderFile> binderFiles) {
        refreshContent();
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> binderFolders) {
        refreshContent();
    }


    @Override
    public void attachView(SelectPageView view) {
        super.attachView(view);

        // Registered again on each attachView. Only onOnlineChanged acts, and it refreshes
        // whichever way the flag changed.
        eventInteractor.registerStateListener(new StateListener() {
            @Override
            public void onItemsLoaded(List<Member> members) {

            }

            @Override
            public void onOnlineChanged(boolean online) {
                refreshContent();
            }

            @Override
            public void onMemberChanged(MemberEntry member) {

            }

            @Override
            public void onItemsAdded(List<Member> members) {

            }

            @Override
            public void onItemsRemoved(List<Member> members) {

            }

            @Override
            public void onWarning(int code, String message) {

            }

            @Override
            public void onError2(int code, String message) {

            }

            @Override
            public void onProgress(int percentage, String message) {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished2() {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onMemberUpdated(Member member, long timeStamp) {

            }
        });

        // Depends on setBinder for both eventInteractor and binderId; the callback is null.
        eventInteractor.fetchUserProfile(binderId, null);
    }

    @Override
    public void cleanup() {
        // Safe to repeat thanks to the null checks. Afterwards setBinder is needed before any
        // refresh.
        super.cleanup();
        if (null != folderInteractor) {
            folderInteractor.cleanup();
            folderInteractor = null;
        }
        if (null != eventInteractor) {
            eventInteractor.cleanup();
            eventInteractor = null;
        }

        folder = null;
        binderId = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    @Override
    public void onFolderSelected(BinderFolder folder) {
        // The field must be set before refreshing, since refreshContent subscribes for it.
        this.folder = folder;
        refreshContent();
    }

    @Override
    public void onPagesAdded(List<Page> items) {
        refreshContent();
    }

    @Override
    public void onPagesDeleted(List<Page> items) {
        refreshContent();
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        refreshContent();
    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {
        refreshContent();
    }

    @Override
    public void onFolderUpdated(BinderFolder folder) {
        refreshContent();
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {
        refreshContent();
    }
}
