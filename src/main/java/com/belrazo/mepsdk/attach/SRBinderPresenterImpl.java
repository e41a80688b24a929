/*
 * Loads the files of one binder's board and hands them to an SRItemsView. initialize has to run
 * first: it builds a Board that carries only the binder's board id, creates a FileInteractor2 as
 * the state loader and creates a PublicLinkInteractorImpl as the items loader, bound to that
 * board. attachView registers this presenter for state callbacks and asks for the binder details.
 * The file list is fetched only when onOnlineChanged arrives. Every other state callback is
 * ignored. cleanup releases both interactors and drops the view.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

public class SRBinderPresenterImpl implements SRBinderPresenter, BoardInteractor3.StateListener {

    private UserBinder binder;
    private BoardInteractor3 loader;
    private SignatureInteractor2 itemsLoader;
    private SRItemsView view;
    /**
     * Only the object id is set, which gives the items loader a handle on the binder's board.
     */
    private Board binderEntity;

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        this.binderEntity = new Board();
        binderEntity.setObjectId(binder.getBoardId());
        this.loader = new FileInteractor2();
        this.itemsLoader = new PublicLinkInteractorImpl();
        itemsLoader.init(
                binderEntity, null, null);
    }

    @Override
    public void cleanup() {
        // Both interactors are dereferenced without checks, so cleanup relies on initialize having
        // run first.
        loader.cleanup();
        itemsLoader.cleanup();
        this.view = null;
    }

    @Override
    public void onCleared() {

    }

    @Override
    public void attachView(SRItemsView view) {
        // The view is stored before the fetch starts, so callbacks that arrive from it can reach
        // the view.
        this.view = view;
        loader.registerStateListener(this);
        loader.fetchBinderDetails(binder, null);
    }

    /**
     * The view is always told something: a missing loader and a load error both end in
     * showItems(null), so SRItemsView must accept null. Each callback checks view again because
     * detachView or cleanup may have cleared it while the request was pending.
     */
    private void loadItems() {
        if (itemsLoader == null) {
            if (view != null) {
                view.showItems(null);
            }
            return;
        }
        itemsLoader.subscribeSubFiles(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> items) {
                if (view != null) {
                    view.showItems(items);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showItems(null);
                }
            }
        });
    }

    @Override
    public void onProgress(int progress, String message) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onItemsLoaded(List<Member> members) {

    }

    @Override
    public void onError2(int errorCode, String errorMessage) {

    }

    @Override
    public void onWarning(int errorCode, String errorMessage) {

    }

    @Override
    public void onItemsAdded(List<Member> members) {

    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onItemsRemoved(List<Member> members) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry entry) {

    }

    @Override
    public void onMemberUpdated(Member member, long when) {

    }

    @Override
    public void onOnlineChanged(boolean online) {
        // Fetches the file list on any change of connectivity, whether online is true or false.
        loadItems();
    }
}
