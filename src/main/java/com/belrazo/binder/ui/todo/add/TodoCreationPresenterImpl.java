/*
 * Decides whether a new to-do may be added to a binder, and tells its view when that may have
 * changed. initBinder must run before attachView. It stores the binder, starts a to-do list
 * interactor observing the binder's board, and creates the load interactor. attachView then
 * registers a listener on that load interactor and asks it for the binder's details. Start and
 * added-member events call the view's onDataChanged, an online change calls updateAddVisibility,
 * and every other event is ignored. cleanup releases both interactors.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.util.ConversationUtils;

import java.util.List;

public class TodoCreationPresenterImpl extends BasePresenter<TodoCreationView, UserBinder> implements TodoCreationPresenter {
    private UserBinder binder;
    private BoardInteractor3 loadInteractor;
    private TodoListInteractor createInteractor;

    /**
     * The answer comes straight from ConversationUtils.isChatRelationBlocked for the stored
     * binder, so it has a binder to check only after initBinder.
     */
    @Override public boolean canCreate() {
        return ConversationUtils.isChatRelationBlocked(binder);
    }

    @Override
    public void cleanup() {
        // Each interactor is cleaned up only if present and is then nulled, so a second call, or a
        // call before initBinder, finds nothing to release.
        super.cleanup();
        if (createInteractor != null) {
            createInteractor.cleanup();
            createInteractor = null;
        }

        if (loadInteractor != null) {
            loadInteractor.cleanup();
            loadInteractor = null;
        }
    }

    @Override
    public void initBinder(UserBinder binder) {
        this.binder = binder;
        createInteractor = createCreateInteractor();

        // The interactor observes a Board built only from the binder's board id, with no listener
        // passed.
        Board binder1 = new Board();
        binder1.setObjectId(this.binder.getBoardId());
        createInteractor.observeBinder(binder1, null);

        loadInteractor = createLoadInteractor();
    }

    public void initialize(UserBinder binder) {
        initBinder(binder);
    }

    /*package*/ TodoListInteractor createCreateInteractor() {
        // These factories are package-private, so a subclass in this package can supply other
        // interactors.
        return new TodoListInteractorImpl();
    }

    BoardInteractor3 createLoadInteractor() {
        return new FileInteractor2();
    }

    @Override
    public void attachView(TodoCreationView view) {
        super.attachView(view);
        // The listener reaches the view through the outer class's view field and does nothing
        // while that field is null.
        loadInteractor.registerStateListener(new BoardInteractor3.StateListener() {
            @Override
            public void onStarted() {
                if(null != TodoCreationPresenterImpl.this.view){
                    TodoCreationPresenterImpl.this.view.onDataChanged();
                }
            }

            @Override
            public void onOnlineChanged(boolean b) {
                if(null != TodoCreationPresenterImpl.this.view){
                    TodoCreationPresenterImpl.this.view.updateAddVisibility();
                }

            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onFinished2() {

            }

            @Override
            public void onError2(int i, String s) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onItemsLoaded(List<Member> items) {

            }

            @Override
            public void onItemsAdded(List<Member> items) {
                if(null != TodoCreationPresenterImpl.this.view){
                    TodoCreationPresenterImpl.this.view.onDataChanged();
                }
            }

            @Override
            public void onItemsRemoved(List<Member> items) {

            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

            }

            @Override
            public void onWarning(int i, String s) {

            }

            @Override
            public void onMemberUpdated(Member member, long l) {

            }
        });
        // Details are requested only after the listener is registered, so the events from this
        // fetch reach it.
        loadInteractor.fetchBinderDetails(binder, null);
    }
}
