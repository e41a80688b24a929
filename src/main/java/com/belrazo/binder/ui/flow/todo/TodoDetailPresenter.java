package com.belrazo.binder.ui.flow.todo;

import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoDetailPresenter extends BaseFlowPresenter<TodoDetailView, TodoItem2> implements EntityInteractor.BinderListener {
    static final String TAG = "TodoDetailPresenter";
    /**
     * Replaced on each refresh. Most actions check it for null, but updateComment2 and
     * deleteComment2 use it directly, so they require a completed refresh.
     */
    EntityInteractor interactor;

    /**
     * Set by setMoveMode and read only when a copy completes, so the value at completion time
     * decides between copy and move.
     */
    boolean isMove;
    private boolean refreshOnResume = false;

    /**
     * The old interactor is cleaned up before the reference is replaced, so only the newest one
     * stays registered with this listener. retrieveMembers is called with no callback. Its results
     * are expected to arrive through the listener methods.
     */
    private void initTodoInteractor() {
        if (baseObject != null) {
            if (interactor != null) {
                interactor.cleanup();
            }

            interactor = createInteractor();
            interactor.registerListener(baseObject, this);
            interactor.retrieveMembers(null);
        } else {
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    /**
     * The order matters. loadComments uses the interactor, so it must run after
     * initTodoInteractor. With a null baseObject the view still receives null, and comments load
     * through whatever interactor already exists.
     */
    private void refreshTodo() {
        if (view != null) {
            view.setTodo(baseObject);
        }
        initTodoInteractor();
        loadComments();
    }

    /**
     * Comments arrive as a feed list and are inserted into the view only if one is attached.
     */
    private void loadComments() {
        if (interactor == null)
            return;

        interactor.retrieveBinders(new ResultCallback<List<Feed>>() {
            @Override
            public void onCompleted(List<Feed> response) {
                if (view != null) {
                    view.insertFeeds(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    public void setMoveMode(boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);

        // Stored for CopyTodoCallback. The view is told at once so it can switch its display.
        this.isMove = isMove;
        if (view != null) {
            view.showMoveMode(isMove);
        }
    }

    @Override
    public void onMembersUpdated2(List<ReferencingFile> refs) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", refs);

        // Member and attachment listener callbacks all end in the same view refresh.
        if (view != null) {
            view.onAttachmentsChanged();
        }
    }

    @Override
    public void sendBinderTextMessage(String message, List<String> mentions) {
        if (interactor != null) {
            // A typed comment passes its text and mentions in the first two arguments, with null
            // and 0 for the rest. sendPendingComment uses the last two arguments instead. The
            // outcome is only logged.
            interactor.createBinder(message, mentions, null, 0, new ResultCallback<PostEntity>() {
                @Override
                public void onCompleted(PostEntity response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void deleteAttachment(ReferencingFile file) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", file);

        if (view != null) {
            // Progress is shown through the view. The completion handling comes from the base
            // class's createCallback.
            view.showProgress();
        }
        if (interactor != null) {
            interactor.updateMember(file, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void setTodoFlagged(boolean isFlag) {
        Log.i(TAG, "flagTodo: isFlag={}", isFlag);

        // Progress is shown through the presenter here, unlike deleteAttachment, which calls the
        // view directly.
        showProgress();
        if (interactor != null) {
            interactor.setAllNotifications(isFlag, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void sendPendingComment(String message, long beforeTime, String requestId) {
        if (interactor != null) {
            // A pending comment passes null for text and mentions and sends its message with a
            // beforeTime timestamp.
            interactor.createBinder(null, null, message, beforeTime, new ResultCallback<PostEntity>() {
                @Override
                public void onCompleted(PostEntity response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void setDueDate(long dueDate) {
        if (interactor != null) {
            // The due date goes through deleteItem. Progress is hidden only on success, and an
            // error is only logged.
            interactor.deleteItem(dueDate, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Package-private factory, so a subclass can supply a different interactor.
     */
    EntityInteractor createInteractor() {
        return new TodoInteractorImpl();
    }

    @Override
    public void onSyncStarted() {
        if (view != null) {
            view.hideLoading();
            view.onAttachmentsChanged();
        }
    }

    @Override
    public void attachView(TodoDetailView view) {
        super.attachView(view);
    }

    public void updateComment2(Feed message, String updatedMessage, List<String> atIds) {
        if (message == null) {
            return;
        }

        interactor.addMembers(message.getTodoComment(), updatedMessage, atIds, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    @Override
    public void updateTodoDescription(String notes) {
        if (interactor != null) {
            // The notes string is passed to deleteBinderById, and success produces no further
            // action.
            interactor.deleteBinderById(notes, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateNote errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void updateTodoAssignees(String name, List<String> ids) {
        if (interactor != null) {
            // Only the name is passed to removeByKey.
            interactor.removeByKey(name, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateName errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void setRemindMe(long time) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", time);

        if (interactor != null) {
            // The time in milliseconds goes to leaveBinder. Without an interactor the request is
            // dropped with a warning.
            interactor.leaveBinder(time, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    public void deleteComment2(Feed message) {
        if (message == null) {
            return;
        }

        interactor.removeBinder(message.getTodoComment(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void uploadResourceFile(BinderFolder toFolder, final FileInfo fileInfo, String requestId, final boolean isNeedLock) {
        // Without file info nothing is uploaded.
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }

        if (fileImportInteractor != null) {
            FileUploadCallback<BinderFile> callback = new FileUploadCallback<BinderFile>() {
                @Override
                public void onFileDescriptorCompleted(String binderId) {
                    Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", binderId);

                    BinderFile binderFile = pendingFiles.get(binderId);
                    if (binderFile != null) {
                        createReferences(Arrays.asList(binderFile), null);
                        pendingFiles.remove(binderId);
                    }
                }

                @Override
                public void onCompleted(final BinderFile resource) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    if (view != null) {
                        view.finishView();
                    }

                    // Only uploads requested with isNeedLock open the result as a PDF once done.
                    if (isNeedLock) {
                        showPdfFile(fileInfo.getName(), resource);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMesage) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, errorMesage);
                    if (view != null) {
                        view.finishView();
                    }

                    if (view != null) {
                        view.showError(errorCode, errorMesage);
                    }
                }
            };
            // A URI wins over a path. A file with both is sent by URI, and a file with neither is
            // not sent at all.
            if (fileInfo.getUri() != null) {
                handleCreateFileResponseForUriFile2(fileImportInteractor.sendAttachment(null, fileInfo.getUri(), requestId, true, null, callback));
            } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                handleCreateFileResponse2(fileImportInteractor.prepareMessage(null, fileInfo.getPath(), requestId, true, null, callback));
            }

        }

    }

    @Override
    public void onAttachmentsUpdated(List<ReferencingFile> refs) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", refs);

        if (view != null) {
            view.onAttachmentsChanged();
        }
    }

    @Override
    public void onSyncFinished() {
        if (view != null) {
            view.onTodoChanged();
        }
    }

    @Override
    public void setTodoCompleted(final boolean completed) {
        Log.i(TAG, "completeTodo: isCompleted={}", completed);

        showProgress();
        if (interactor != null) {
            interactor.setNotifications(completed, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }

                    ActionPayload payload = new ActionPayload(completed ? 188 : 189);
                    payload.setData(baseObject);
                    EventBus.getDefault().post(payload);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, errorMessage);

                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);

        // baseObject must be non-null here, since its binder id and sequence are read.
        // refreshOnResume is not cleared, so every online change repeats the reload.
        if (refreshOnResume) {
            TodoListInteractor newInteractor = new TodoListInteractorImpl();
            Board board = new Board();
            board.setObjectId(baseObject.getBinderId());
            newInteractor.observeBinder(board, null);

            // Reload the todos of the board and pick up the one with the same sequence
            newInteractor.loadArchivedBinders(new ResultCallback<List<TodoItem>>() {
                @Override
                public void onCompleted(List<TodoItem> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    boolean found = false;

                    for (TodoItem todoItem : response) {
                        if (todoItem instanceof TodoItem2 && todoItem.getSequence() == baseObject.getSequence()) {
                            baseObject = (TodoItem2) todoItem;
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        refreshTodo();
                    } else {
                        Log.e(TAG, "Can't find the real BinderTodo");
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else {
            refreshTodo();
        }


    }

    @Override
    public void assignTodo(User2 newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);

        if (interactor == null || baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }
        boolean changed = false;
        // The assignee counts as changed when clearing an existing one (null replacing non-null)
        // or when setting one that is not equal to the current one. Null replacing null counts as
        // unchanged, so no request is sent.
        if (newAssignee == null && baseObject.getAssignee() != null) {
            changed = true;
        } else {
            if (newAssignee != null && !newAssignee.equals(baseObject.getAssignee())) {
                changed = true;
            }
        }
        Log.i(TAG, "assignTo: changed={}", changed);

        if (changed) {
            // A null newAssignee is passed through as-is to clear the assignee.
            interactor.updateUser(newAssignee, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "assignTo: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // The interactor is released before the base class cleans up.
        if (interactor != null) {
            interactor.cleanup();
        }
        super.cleanup();
    }

    @Override
    public void onSyncFailed() {
        if (view != null) {
            view.showDueDate(baseObject.getReminderTime());
        }
    }

    @Override
    protected void createReferences(List<BinderFile> files, List<Page> pages) {
        Log.d(TAG, "createAttachments()");

        if (interactor != null) {
            // Files come first, then pages, in a single list. For example, two files and null
            // pages give two refs. If both are empty or null, nothing is sent.
            List<EntityBase> refs = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                for (BinderFile file : files) {
                    refs.add(file);
                }
            }

            if (pages != null && !pages.isEmpty()) {
                for (Page page : pages) {
                    refs.add(page);
                }
            }

            if (refs.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
                return;
            }

            interactor.addBinders(refs, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * EventBus delivers this only while the presenter is registered, and only payload type 180 is
     * handled. That payload's target must be a UserBinder, or the cast throws.
     */
    @Subscribe
    public void processEvent(ActionPayload payload) {
        if (payload.getType() == 180) {
            showProgress();
            final UserBinder targetBinder = (UserBinder) payload.getTarget();
            Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);

            if (interactor != null) {
                // The copy always runs first. Its callback decides whether a move follows.
                interactor.updateSettings(targetBinder, new CopyTodoCallback(this, targetBinder));
            }
        }
    }

    @Override
    public void onMembersRemoved2(List<ReferencingFile> refs) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", refs);

        if (view != null) {
            view.onAttachmentsChanged();
        }
    }

    public void deleteTodo() {
        Log.i(TAG, "delete");

        if (interactor != null) {
            showProgress();
            // Progress is shown only when there is an interactor to run the request.
            interactor.syncAll(createCallback(Void.class, TAG));
        }
    }

    /**
     * Static, so it reaches presenter state only through the stored reference. It carries the
     * target binder on to the activity log.
     */
    static class CopyTodoCallback implements com.belrazo.binder.model.interactor.ResultCallback<Void> {
        final TodoDetailPresenter presenter;
        final UserBinder targetBinder;

        CopyTodoCallback(TodoDetailPresenter presenter, UserBinder targetBinder) {
            this.presenter = presenter;
            this.targetBinder = targetBinder;
        }

        @Override
        public void onCompleted(Void response) {
            Log.i(TAG, "copyTodo: success");

            // A move is a copy followed by syncAll on the same interactor. A plain copy logs the
            // copy and ends here.
            if (presenter.isMove) {
                presenter.interactor.syncAll(new MoveTodoCallback(this));
            } else {
                ActivityLogHelper.logTodoCopied(presenter.chat.getUserBoard(), targetBinder, presenter.baseObject);
                presenter.hideProgress();
                if (presenter.view != null) {
                    presenter.view.onTodoCopied();
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMessage);
            presenter.hideProgress();
            // Any failure hides progress and shows the server message, for both copy and move.
            presenter.showError(errorMessage);
        }

        /**
         * Inner class of CopyTodoCallback, so it reaches the presenter and target through
         * copyCallback.
         */
        class MoveTodoCallback implements ResultCallback<Void> {
            final CopyTodoCallback copyCallback;

            MoveTodoCallback(CopyTodoCallback copyCallback) {
                this.copyCallback = copyCallback;
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);

                ActivityLogHelper.logTodoForwarded(copyCallback.presenter.chat.getUserBoard(), copyCallback.targetBinder, copyCallback.presenter.baseObject);
                copyCallback.presenter.hideProgress();
                if (copyCallback.presenter.view != null) {
                    copyCallback.presenter.view.onTodoChanged();
                    copyCallback.presenter.view.onTodoMoved();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                copyCallback.presenter.hideProgress();
                copyCallback.presenter.showError(errorMessage);
            }
        }
    }
}
