/*
 * Keeps a folder-content view in step with a binder's folders and files. Each item-change callback
 * below, a folder selection, and any online change from the state listener trigger a refresh. A
 * refresh clears both cached lists, subscribes for the current folder's sub folders and files, and
 * pushes whatever is held to the view, so the view can receive null for a list still pending.
 * setBinder (or initialize) must run before attachView or any refresh, because it creates both
 * interactors and records the binder id. onActionSelected posts a chosen action as an
 * ActionPayload on the default EventBus, and cleanup releases both interactors and resets the
 * state.
 */
package com.belrazo.binder.pageselect;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.activity.ActionPayload;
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
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presenter that loads the sub folders and files of a binder folder.
 */
public class FolderFilesPresenter extends BasePresenter<FolderFilesView, Board> implements FolderFilesController, SignatureItemsListener {

    private static final String TAG = "FolderFilesPresenter";
    /**
     * Created by createInteractor in setBinder, which passes this presenter to its init; nulled by
     * cleanup.
     */
    private SignatureInteractor2 folderInteractor;
    /**
     * Declared as BoardInteractor3 but holds the FileInteractor2 made in setBinder; attachView
     * registers the state listener on it.
     */
    private BoardInteractor3 eventInteractor;
    private Board binder;
    private String binderId;
    /**
     * Stays null until onFolderSelected runs; the value, null included, goes unchanged to both
     * subscribe calls.
     */
    private BinderFolder folder = null;
    /**
     * Both references are reset to null at the start of every refresh and filled by their own
     * callback, so each showContent call pairs whatever the two currently hold.
     */
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();

    @Override
    public void setBinder(Board binder) {
        this.binder = binder;

        // A fresh interactor is built on every call, so binder must be non-null here: its object
        // id is read two lines below.
        folderInteractor = createInteractor();
        folderInteractor.init(this.binder, this, null);

        eventInteractor = new FileInteractor2();
        binderId = binder.getObjectId();
    }

    public void initialize(Board binder) {
        setBinder(binder);
    }

    /**
     * Package-private so a subclass in this package can return another SignatureInteractor2; the
     * default is PublicLinkInteractorImpl.
     */
    SignatureInteractor2 createInteractor() {
        return new PublicLinkInteractorImpl();
    }

    /**
     * Dereferences folderInteractor without a check, so it may only run between setBinder and
     * cleanup. Progress is shown only when a view is attached.
     */
    private void refreshContent() {
        Log.i(TAG, "getFoldersAndFiles");
        if (null != view) {
            view.showProgress();
        }

        // Clearing first makes the showContent call at the end of this method present nulls rather
        // than lists from the previous folder.
        subFolders.set(null);
        subFiles.set(null);
        folderInteractor.subscribeSubFolders(folder, new ResultCallback<List<BinderFolder>>() {

            @Override
            public void onCompleted(List<BinderFolder> subFolders) {
                // The parameter shadows the field, hence the qualified this.
                FolderFilesPresenter.this.subFolders.set(subFolders);
                showCurrentContent();
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged: the list stays null and the view keeps what the last
                // showContent call gave it.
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

        // This runs right after subscribing, and again as each callback completes, so the view
        // gets the lists once they arrive. Progress is hidden either way.
        showCurrentContent();
    }

    /**
     * Hands over both lists as currently held, whether or not both have arrived; without an
     * attached view nothing happens.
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
    public void attachView(FolderFilesView view) {
        super.attachView(view);

        // A listener is registered on every attachView. onOnlineChanged is the only method that
        // acts, and it refreshes on any change without reading the flag.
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

        // Uses the binderId set in setBinder and passes a null callback, so attachView depends on
        // setBinder having run first.
        eventInteractor.fetchUserProfile(binderId, null);
    }

    @Override
    public void cleanup() {
        // The null checks let cleanup run more than once. After it, both interactors are gone, so
        // setBinder must run again before any refresh.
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

    /**
     * Stores the folder before refreshing, because refreshContent reads the field for both
     * subscriptions.
     */
    @Override
    public void onFolderSelected(BinderFolder folder) {
        this.folder = folder;
        refreshContent();
    }

    @Override
    public void onPagesAdded(List<Page> items) {
        refreshContent();
    }

    @Override
    public void onActionSelected(List<FileItem> items, Bundle args) {
        // Bundle.getInt yields 0 when "action_id" is absent. args itself must be non-null.
        int actionId = args.getInt("action_id");
        ActionPayload message = new ActionPayload(items, actionId);
        message.setData(args);
        // The same bundle is attached both as data and as extras.
        message.setExtras(args);
        EventBus.getDefault().post(message);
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
