/*
 * Loads and deletes the attachments of either a flow or a to-do and pushes the visible ones to an
 * AttachmentsView. initialize picks the mode by the base object's type, creates the matching
 * interactor and registers on the default EventBus; attachView then runs the first fetch. Every
 * template, member or attachment listener callback, and two bus event types, start a full refetch.
 * Each fetch drops entries whose original file is deleted before calling setData. cleanup releases
 * both interactors and unregisters from the bus, pairing with initialize.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.activity.BusEvent;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AttachmentsPresenter extends BasePresenter<AttachmentsView, TodoItem>
        implements
        EntityInteractor.BinderListener,
        BinderInteractor4.TemplateListener {
    private static final String TAG = "AttachmentsPresenter";

    private BinderFlow flow;
    private TodoItem2 todo;
    private EntityInteractor todoInteractor;
    private BinderInteractor4 flowInteractor;

    /**
     * Does nothing until initFlowInteractor has run. For example, three templates with one whose
     * original file is deleted give two rows. A null or empty result still sends an empty list,
     * which clears the view. Errors are only logged, so the view keeps its old rows.
     */
    private void fetchFlowAttachments() {
        if (flowInteractor != null) {
            flowInteractor.fetchTemplates(
                    new ResultCallback<List<FileReferences>>() {
                        @Override
                        public void onCompleted(List<FileReferences> attachments) {
                            Log.i(TAG, "fetchFlowAttachments: success");
                            List<EntityBase> data = new ArrayList<>();
                            if (attachments != null && !attachments.isEmpty()) {
                                for (FileReferences attachment : attachments) {
                                    if (!attachment.isOriginalFileDeleted()) {
                                        data.add(attachment);
                                    }
                                }
                            }
                            // The view may have been detached by the time this callback runs.
                            if (view != null) {
                                view.setData(data);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode,
                                    message);
                        }
                    });
        }
    }

    /**
     * Same filtering and empty-result handling as the flow fetch, applied to a to-do's referencing
     * files.
     */
    private void fetchTodoAttachments() {
        if (todoInteractor != null) {
            todoInteractor.retrieveMembers(
                    new ResultCallback<List<ReferencingFile>>() {
                        @Override
                        public void onCompleted(List<ReferencingFile> attachments) {
                            Log.i(TAG, "fetchTodoAttachments: success, attachments = {}", attachments);
                            List<EntityBase> data = new ArrayList<>();
                            if (attachments != null && !attachments.isEmpty()) {
                                for (ReferencingFile attachment : attachments) {
                                    if (!attachment.isOriginalFileDeleted()) {
                                        data.add(attachment);
                                    }
                                }
                            }
                            if (view != null) {
                                view.setData(data);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(
                                    TAG,
                                    "fetchTodoAttachments: errorCode = {}, message = {}",
                                    errorCode,
                                    message);
                        }
                    });
        }
    }

    /**
     * This presenter is passed to loadBinderDetails, and the template callbacks below refetch.
     */
    private void initFlowInteractor() {
        flowInteractor = createFlowInteractor();
        flowInteractor.loadBinderDetails(flow, this, null, null, null);
    }

    private void initTodoInteractor() {
        // A repeated initialize cleans up the previous to-do interactor before replacing it.
        if (todoInteractor != null) {
            todoInteractor.cleanup();
        }
        todoInteractor = createTodoInteractor();
        todoInteractor.registerListener(todo, this);
    }

    /**
     * Flow mode takes precedence. Otherwise the to-do fetch runs, and it does nothing when no
     * to-do interactor exists.
     */
    private void refreshAttachments() {
        if (flow != null) {
            fetchFlowAttachments();
        } else {
            fetchTodoAttachments();
        }
    }

    /**
     * The changed files passed in are ignored, here and in the member and attachment callbacks
     * below; the whole list is fetched again.
     */
    @Override
    public void onTemplatesAdded(List<FileReferences> files) {
        refreshAttachments();
    }

    @Override
    public void onTemplatesUpdated(List<FileReferences> files) {
        refreshAttachments();
    }

    @Override
    public void onTemplatesRemoved(List<FileReferences> files) {
        refreshAttachments();
    }

    @Override
    public void onMembersUpdated2(List<ReferencingFile> files) {
        refreshAttachments();
    }

    @Override
    public void onMembersRemoved2(List<ReferencingFile> files) {
        refreshAttachments();
    }

    @Override
    public void onAttachmentsUpdated(List<ReferencingFile> files) {
        refreshAttachments();
    }

    /**
     * This and the other binder-list, load and sync callbacks have no effect here.
     */
    @Override
    public void onBindersLoaded2(List<Feed> feeds) {

    }

    //************************** Override of super class ************************

    @Override
    public void attachView(AttachmentsView view) {
        // The view is attached before the fetch so the callback finds a view to update.
        super.attachView(view);
        refreshAttachments();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The interactors are set to null so that later fetches and deletes do nothing.
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initialize(TodoItem baseObject) {
        if (baseObject instanceof BinderFlow) {
            flow = (BinderFlow) baseObject;
            initFlowInteractor();
        } else if (baseObject instanceof TodoItem2) {
            todo = (TodoItem2) baseObject;
            initTodoInteractor();
        }
        // Registration is what lets the two @Subscribe methods below receive events.
        EventBus.getDefault().register(this);
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply other interactors.
     */
    BinderInteractor4 createFlowInteractor() {
        return new ChecklistInteractorImpl();
    }

    EntityInteractor createTodoInteractor() {
        return new TodoInteractorImpl();
    }

    /**
     * A FileReferences goes to deleteTemplate when a flow interactor exists; otherwise a
     * ReferencingFile goes to updateMember on the to-do interactor. Success does nothing here
     * because the fragment has already removed the row. Failures are only logged, so the row stays
     * gone until a later refetch brings it back.
     */
    public void deleteAttachment(EntityBase entity) {
        Log.i(TAG, "deleteAttachment: entity={}", entity);

        if (flowInteractor != null && entity instanceof FileReferences) {
            flowInteractor.deleteTemplate(
                    (FileReferences) entity,
                    new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void entity) {
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, message);
                        }
                    });
        } else {
            if (todoInteractor != null && entity instanceof ReferencingFile) {
                todoInteractor.updateMember(
                        (ReferencingFile) entity,
                        new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void entity) {
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, message);
                            }
                        });
            }
        }
    }

    @Override
    public void onBindersAdded(List<Feed> feeds) {

    }

    @Override
    public void onBindersChanged(List<Feed> feeds) {

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onLoadFailed() {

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

    @Subscribe
    public void onSubscribeEvent(ActionPayload event) {
        // Only event type 197 starts a refetch; other ActionPayload types are ignored.
        if (event.getType() == 197) {
            refreshAttachments();
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only event type 507 starts a refetch; other BusEvent types are ignored.
        if (event.getType() == 507) {
            refreshAttachments();
        }
    }
}
