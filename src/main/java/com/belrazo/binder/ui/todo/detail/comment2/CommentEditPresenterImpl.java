/*
 * Presenter behind the note editor: initialize stores the item and builds an interactor registered
 * for it, updateNote hands the note to that interactor while the view shows progress, and cleanup
 * releases the interactor. Calls must run initialize first, then updateNote any number of times,
 * then cleanup. Calling updateNote before initialize or after cleanup dereferences a null
 * interactor.
 */
package com.belrazo.binder.ui.todo.detail.comment2;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.util.Log;

public class CommentEditPresenterImpl extends BasePresenter<CommentEditView, TodoItem2> implements CommentEditPresenter {
    private static final String LOG_TAG = "CommentEditPresenterImpl";
    private EntityInteractor interactor;
    private TodoItem2 task;

    @Override
    public void cleanup() {
        super.cleanup();
        // The null check makes a second cleanup, or one before initialize, a no-op.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void initialize(TodoItem2 task) {
        this.task = task;
        interactor = createInteractor();
        interactor.registerListener(this.task, null);
    }

    /**
     * Factory for the interactor that initialize uses; a subclass in this package can override it
     * to supply another EntityInteractor.
     */
    EntityInteractor createInteractor() {
        return new TodoInteractorImpl();
    }


    @Override
    public void updateNote(final String note) {
        Log.i(LOG_TAG, "updateNote called with: note = {}", note);
        showProgress();
        interactor.deleteBinderById(note, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void s) {
                Log.i(LOG_TAG, "onCompleted called with: response = {}", s);
                hideProgress();
                if (view != null) {
                    view.finishEditing();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                showError(errorMsg);
            }
        });
    }

}
