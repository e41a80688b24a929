/*
 * Keeps a to-do's feed list and pushes it to the attached CommentView. setTodo must run first: it
 * creates the interactor and registers this presenter as listener for the to-do, and attachView,
 * the comment actions and cleanup all use that interactor. attachView loads the full feed list
 * once and replaces the local copy, after which interactor notices merge, append or remove feeds
 * and repaint the view. Comment actions go to the interactor with callbacks from the base class's
 * createCallback, and none of the three touches the local list.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CommentPresenterImpl extends BasePresenter<CommentView, TodoItem2> implements CommentPresenter, EntityInteractor.BinderListener {
    private final static String TAG = "CommentPresenterImpl";
    /**
     * Created on the first successful load in attachView, or by a feeds notice that comes before
     * it (the to-do's feeds subscription answers its first load through onBindersLoaded2).
     */
    private List<Feed> activities;
    private TodoItem2 binder;
    private EntityInteractor interactor;


    /**
     * Passes the live list itself. The adapter copies and sorts it, so later changes here show
     * only after the next call.
     */
    private void updateView() {
        if (view != null) {
            view.showActivities(activities);
        }
    }

    @Override
    public void onBindersLoaded2(List<Feed> mFeeds) {
        Log.i(TAG, "onActivitiesUpdated called with: mFeeds = {}", mFeeds);
        if (activities == null) {
            activities = new ArrayList<>();
        }
        // Removing and then adding replaces any feed equal to an incoming one, so a refreshed feed
        // does not appear twice. The new copies go to the end, and the adapter's sort restores
        // time order.
        activities.removeAll(mFeeds);
        activities.addAll(mFeeds);
        updateView();
    }

    @Override
    public void onMembersUpdated2(List<ReferencingFile> attachments) {
        Log.i(TAG, "onAttachmentsCreated called with: attachments = {}", attachments);
    }

    @Override
    public void updateComment(PostEntity comment, String text) {
        Log.i(TAG, "updateComment() called with: comment = [" + comment + "], text = [" + text + "]");
        // The edited text goes out through the interactor's addMembers with a null third argument.
        // The Void callback carries no result.
        interactor.addMembers(comment, text, null, createCallback(Void.class, TAG, false));
    }

    @Override
    public void onAttachmentsUpdated(List<ReferencingFile> attachments) {
        Log.i(TAG, "onAttachmentsUpdated called with: attachments = {}", attachments);
    }

    @Override
    public void createComment(String text) {
        Log.i(TAG, "createComment called with: comment = {}", text);
        interactor.createBinder(text, null, null, 0l, createCallback(PostEntity.class, TAG, false));
    }

    @Override
    public void deleteComment(PostEntity comment) {
        Log.i(TAG, "deleteComment() called with: comment = [" + comment + "]");
        interactor.removeBinder(comment, createCallback(Void.class, TAG, false));
    }

    @Override
    public void onBindersAdded(List<Feed> mFeeds) {
        Log.i(TAG, "onActivitiesCreated called with: mFeeds = {}", mFeeds);
        if (activities == null) {
            activities = new ArrayList<>();
        }
        // Appends without the removeAll step, so incoming feeds are taken as new.
        activities.addAll(mFeeds);
        updateView();
    }

    @Override
    public void onMembersRemoved2(List<ReferencingFile> attachments) {
        Log.i(TAG, "onAttachmentsDeleted called with: attachments = {}", attachments);
    }

    @Override
    public void onBindersChanged(List<Feed> mFeeds) {
        Log.i(TAG, "onActivitiesDeleted called with: mFeeds = {}", mFeeds);
        // Before any list exists there is nothing to remove, so the notice is dropped without
        // repainting.
        if (activities == null) {
            return;
        }
        activities.removeAll(mFeeds);
        updateView();
    }

    @Override
    public void setTodo(TodoItem2 todo) {
        binder = todo;
        interactor = createInteractor();
        // Registration ties this presenter's listener methods to the given to-do.
        interactor.registerListener(binder, this);
    }

    public void initialize(TodoItem2 todo) {
        setTodo(todo);
    }

    /**
     * Stops the to-do's feeds subscription, so the interactor no longer reaches this presenter.
     */
    @Override
    public void cleanup() {
        interactor.cleanup();
    }

    /**
     * Wraps the to-do's binder id in a Board so attachView can load that binder's members for
     * mentions.
     */
    Board buildQuery() {
        Board post = new Board();
        post.setObjectId(binder.getBinderId());
        Board query = post;
        return query;
    }


    EntityInteractor createInteractor() {
        TodoInteractorImpl todoInteractor = new TodoInteractorImpl();
        return todoInteractor;
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onSyncFailed() {

    }

    @Override
    public void attachView(CommentView view) {
        super.attachView(view);

        showProgress();

        ResultCallback<List<Feed>> callback = new ResultCallback<List<Feed>>() {
            @Override
            public void onCompleted(List<Feed> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                hideProgress();

                // A view detached while loading gets no update, and the loaded feeds are then not
                // stored either.
                if (CommentPresenterImpl.this.view != null) {
                    if (activities == null) {
                        activities = new ArrayList<>();
                    }
                    // A completed load replaces everything, dropping any feeds that notices added
                    // before it.
                    activities.clear();
                    activities.addAll(response);
                    updateView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        };

        interactor.retrieveBinders(callback);

        // Members are fetched directly right after the feed request starts, so mention candidates
        // reach the view before the feeds unless the callback has already run.
        List<Member> members = buildQuery().loadMembers(false);
        if (this.view != null) {
            this.view.showComments(members);
        }
    }
}
