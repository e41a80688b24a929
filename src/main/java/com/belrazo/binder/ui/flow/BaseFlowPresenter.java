/*
 * Drives a flow screen bound to one board. It builds and replaces the interactors for that board,
 * loads the flow, forwards list and state callbacks to the view, and turns user actions into
 * interactor requests. initialize must run before attachView, because attachView and onResumed use
 * binderInteractor, which only initialize assigns; attachView then picks the board id and rebuilds
 * the board-scoped interactors. onOnlineChanged builds the working BinderFlow and calls
 * initFlowInteractor, and onResumed retries that call while flowValid is false. File-creating
 * methods make a name unique against existing files, send the file through fileImportInteractor,
 * then link it to the flow through createReferences, with pendingFiles holding Uri uploads until
 * their descriptor completes.
 */
package com.belrazo.binder.ui.flow;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.AgentInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.EmojiCodes;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The presenter registers itself as the template, state, binder, file-event, list and member
 * listener of its interactors, so most callbacks below only refresh the view. T is the view type
 * and K the type of the object the screen was opened for, held in baseObject.
 */
public abstract class BaseFlowPresenter<T extends FlowView, K extends EntityBase> extends BasePresenter<T, BinderFlow> implements BinderInteractor4.TemplateListener, BoardInteractor3.StateListener, BinderInteractor3.BinderListener, BinderInteractor4.BinderFileEventListener, BinderInteractor4.BinderListListener, BinderInteractor4.MemberListener {
    static final String TAG = "BaseFlowPresenter";

    /**
     * Sends attachments into the board. It is created in initialize and replaced in attachView,
     * and each create method returns early when it is null, as it is after cleanup.
     */
    protected ChatInteractor fileImportInteractor;//导入文件到板
    /**
     * Lists the board's existing files so that new names can be made unique; it is bound to chat
     * through init.
     */
    private SignatureInteractor2 subFileInteractor;
    /**
     * Handles comments and message edits on the board and reports binder events back to this
     * presenter through addBinderListener.
     */
    protected BinderInteractor3 messageInteractor;
    /**
     * Board-level interactor from createBinderInteractor. It is assigned only in initialize and is
     * used without a null check in attachView, onResumed and the WorkflowTask branch of
     * onOnlineChanged.
     */
    protected BoardInteractor3 binderInteractor;//板交互
    /**
     * Board known only by its object id, built in initialize or attachView. It is read for
     * notifications, the read-only state, ownership checks and the owner id of placeholder files.
     */
    protected Board chat;
    /**
     * Object the screen was opened for. Once clearBinders succeeds in initFlowInteractor, it is
     * replaced by the flow's own base object if that object is non-null.
     */
    protected K baseObject;

    protected BinderFlow binder;
    /**
     * Flow passed to initialize, or fetched for a WorkflowTask in onOnlineChanged;
     * initFlowInteractor does nothing while it is null.
     */
    protected BinderFlow initialBinder;
    /**
     * Flow interactor. Every initFlowInteractor call creates a new one after cleaning up the old
     * one.
     */
    protected BinderInteractor4 flowInteractor;
    /**
     * Feed that a pending comment attaches to. loadPendingComment sets it, and sendPendingComment
     * clears it as soon as its request is issued.
     */
    protected Feed pendingComment;
    /**
     * Board id that overrides the one derived from the flow or base object in attachView and
     * clearBinderNotification; an empty value counts as unset.
     */
    private String preferredId = null;

    /**
     * Maps an upload request id to the placeholder file built from its pending response, so that
     * onFileDescriptorCompleted can reference the file once the upload has its descriptor.
     */
    protected Map<String, BinderFile> pendingFiles = new HashMap<>();//延迟更新的文件列表
    /**
     * Read from the settings key has_board_owner_delegate on each resume; false until the first
     * settings reply.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Tag map taken from the settings on resume. The can* checks treat a null map as allowing
     * everything.
     */
    private Map<String, String> featureFlags;
    /**
     * When true, clearBinderNotification also clears the board's unread badge.
     */
    private boolean flagged;
    /**
     * Chat controller of the board, looked up in attachView; only its content-filtered listener is
     * used.
     */
    private ChatControllerImpl chatController;
    /**
     * Set to true when clearBinders succeeds and to false when it fails; while it is false,
     * onResumed calls initFlowInteractor again.
     */
    private boolean flowValid;
    /**
     * Broadcasts an ActionPayload with code 197 on the default EventBus; onBindersChanged calls it
     * for one feed type.
     */
    private void postActivityRefreshEvent() {
        // event bus
        ActionPayload bindersEvent = new ActionPayload(197);
        EventBus.getDefault().post(bindersEvent);
    }

    /**
     * Fetches contacts with false as the flag and hands the list to view.showNotes, only if a view
     * is still attached when the result arrives.
     */
    private void refreshMembers() {
        if (binderInteractor != null) {
            binderInteractor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> users) {
                    if (view != null) {
                        view.showNotes(users);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Loads the flow detail in two steps: fetchMyBinders, then fetchMembers for the first returned
     * entity only. A null or empty list stops after the first step, and the second step is skipped
     * if cleanup cleared flowInteractor in the meantime.
     */
    private void loadFlowDetail() {
        if (flowInteractor != null) {
            flowInteractor.fetchMyBinders(new ResultCallback<List<NamedEntity>>() {
                @Override
                public void onCompleted(List<NamedEntity> templates) {
                    if (flowInteractor != null) {
                        if (templates != null && !templates.isEmpty()) {
                            NamedEntity template = templates.get(0);
                            flowInteractor.fetchMembers(template, new ResultCallback<List<Task>>() {
                                @Override
                                public void onCompleted(List<Task> result) {

                                }

                                @Override
                                public void onError(int errorCode, String message) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Recomputes whether the relation with the board is blocked and passes that value to
     * view.setRefreshing.
     */
    private void refreshReadOnlyState() {
        final boolean isReadonly = ConversationUtils.isRelationBlocked(chat);
        if (view != null) {
            view.setRefreshing(isReadonly);
        }
    }

    /***
     * 解析文件名
     */
    private void resolveFileName(final BinderFolder folder, final String fileName, final ResultCallback<String> callback) {
        // The name is made unique against the files listed in folder. A failed listing still calls
        // onCompleted, with null, so callers go on with a null name instead of stopping.
        subFileInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                String name = EntityNames.makeUniqueName(fileName, files);
                callback.onCompleted(name);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * 解析文件名列表
     */
    private void resolveFileNames(final BinderFolder folder, final List<BinderFile> originFiles, final ResultCallback<List<String>> callback) {
        // Builds one name per input file, in the same order. Each name is checked against the
        // existing files only, not against names picked earlier in the loop. On failure the
        // callback gets a null list.
        subFileInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                List<String> names = new ArrayList<>(originFiles.size());
                for (BinderFile file : originFiles) {
                    String name = EntityNames.makeUniqueName(file.getName(), files);
                    names.add(name);
                }
                callback.onCompleted(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Rebuilds the flow interactor for binder and starts loading. The four this arguments register
     * the presenter for all of the interactor's callbacks. clearBinders acts as the gate: only its
     * success marks the flow valid, adopts the flow's base object, fetches feeds, loads the detail
     * and shows the binder. fetchTemplates is sent right after clearBinders without waiting for
     * its result.
     */
    private void initFlowInteractor() {
        if (initialBinder == null) {
            return;
        }
        // The previous interactor is cleaned up and dropped before the new one is made, so
        // repeated calls from onResumed do not leave it behind.
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        flowInteractor = createFlowInteractor();
        flowInteractor.loadBinderDetails(binder, this, this, this, this);
        flowInteractor.clearBinders(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "initFlowInteractor: success");
                flowValid = true;
                // Because of type erasure, this cast is not checked here. A base object of the
                // wrong type only fails later, where baseObject is used as K. A flow without one
                // keeps what its screen handed over.
                if (binder.getBaseObject() != null) {
                    baseObject = (K) binder.getBaseObject();
                }
                // Covers cleanup having run before clearBinders answered.
                if (flowInteractor != null) {
                    flowInteractor.fetchBinders(new ResultCallback<List<Feed>>() {
                        @Override
                        public void onCompleted(List<Feed> feeds) {
                            if (view != null) {
                                view.insertFeeds(feeds);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
                loadFlowDetail();
                // hideProgress ends the progress indicator shown in attachView, but only while a
                // view is attached.
                if (view != null) {
                    hideProgress();
                    view.showBinder(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, message);
                flowValid = false;
            }
        });
        flowInteractor.fetchTemplates(null);
    }

    /**
     * Additions, updates and removals of templates all just call view.showLoadingView.
     */
    @Override
    public void onTemplatesAdded(List<FileReferences> items) {
        if (view != null) {
            view.showLoadingView();
        }
    }

    @Override
    public void onCleared() {
        if (view != null) {
            view.hideEmptyView();
        }
    }

    /**
     * Only logs a scan of the file with type PDF through ActivityLogHelper; a null file does
     * nothing.
     */
    protected void showPdfFile(String fileName, BinderFile file) {
        if (file == null) {
            return;
        }
        ActivityLogHelper.logFileScanned(file, "PDF");
    }

    /**
     * A loaded feed list goes to view.showFeeds, and the board's notification is cleared while a
     * view is attached.
     */
    @Override
    public void onBindersLoaded2(List<Feed> list) {
        Log.i(TAG, "onActivitiesUpdated");
        if (view != null) {
            view.showFeeds(list);
            clearBinderNotification();
        }
    }

    public void clearPendingComment() {
        pendingComment = null;
    }

    /**
     * Turning the flag on clears the notification, and because flagged is now true, it clears the
     * unread badge too.
     */
    public void setFlagged(boolean status) {
        flagged = status;
        if (flagged) {
            clearBinderNotification();
        }
    }

    /**
     * Broadcasts an ActionPayload with code 194 on the default EventBus.
     */
    public void postBinderRefreshEvent() {
        ActionPayload bindersEvent = new ActionPayload(194);
        EventBus.getDefault().post(bindersEvent);
    }

    /**
     * Converts emoji keys in text and shares the result through messageInteractor together with
     * baseObject. Each key of EmojiCodes.getReplacements is applied with String.replaceAll, so
     * keys act as regular expressions and values as replacement strings. The second argument is
     * the untouched text when anything changed and null when nothing did. For example, "hi" with
     * no matching key is sent as "hi" with null.
     */
    public void sendBinderTextMessage(String text, List<String> message_ids) {
        if (messageInteractor != null) {
            // replace emoji key and text
            String original = text;
            Map<String, String> replacements = EmojiCodes.getReplacements();
            for (Map.Entry entry : replacements.entrySet()) {
                text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            String text2 = original;
            if (text.equals(text2)) {
                text2 = null;
            }

            messageInteractor.shareBinder(text, text2, message_ids, baseObject, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "sendTextMessage success");
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Resends the flow through createBinder with its current name and note and the new mark.
     * updateTodoDescription and updateTodoAssignees use the same call, each changing other
     * arguments, and like this method they need binder to be set.
     */
    public void setTodoFlagged(boolean isFlag) {
        Log.i(TAG, "flagTodo: isFlag={}", isFlag);
        if (flowInteractor != null) {
            flowInteractor.createBinder(binder.getName(), null, binder.getNote(), isFlag, null);
        }
    }

    /**
     * The request carries pendingComment as it stood on entry. The field is cleared right after
     * the request is issued, before it finishes, so a later call without loadPendingComment passes
     * null as the feed.
     */
    public void sendPendingComment(String text, long due, String message_id) {
        if (messageInteractor != null) {
            messageInteractor.createComment(pendingComment, text, due, message_id, baseObject, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    clearPendingComment();
                }
            });
        }
        clearPendingComment();
    }

    public void setBaseObject(K baseObject) {
        this.baseObject = baseObject;
    }

    /**
     * Passes the value to flowInteractor.deleteBinderById while the progress indicator shows;
     * hideProgress runs on both success and failure. Does nothing without a flow interactor.
     */
    public void setDueDate(long dueDate) {
        if (flowInteractor != null) {
            showProgress();
            flowInteractor.deleteBinderById(dueDate, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void todoItem2) {

                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Only takes effect in attachView if it is set before that call.
     */
    public void setPreferredId(String boardId) {
        this.preferredId = boardId;
    }

    /**
     * Forwards the value to flowInteractor.setNotifications; a failure is only logged.
     */
    public void setBookmark(boolean isBookmarked) {
        if (flowInteractor != null) {
            flowInteractor.setNotifications(isBookmarked, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void task) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Additions, removals and updates of tasks, as well as binder list loads and removals, all
     * call view.showNetworkError.
     */
    @Override
    public void onMembersAdded(List<Task> items) {
        if (view != null) {
            view.showNetworkError();
        }
    }

    /**
     * Clears the notification, then requests board settings to refresh hasBoardOwnerDelegate and
     * featureFlags; when they arrive, the view's feeds are cleared. Independently of that request,
     * an invalid flow triggers initFlowInteractor again, so a failed clearBinders is retried on
     * the next resume.
     */
    @Override
    public void onResumed() {
        clearBinderNotification();
        binderInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> settings) {
                // A key missing from the settings keeps the value from the previous resume.
                if (settings.containsKey("has_board_owner_delegate"))
                    hasBoardOwnerDelegate = (Boolean) settings.get("has_board_owner_delegate");
                // The map is taken without a check, and the can* methods compare its values with
                // strings.
                if (settings.containsKey("tags"))
                    featureFlags = (Map<String, String>) settings.get("tags");
                if (view != null) {
                    view.clearFeeds();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });

        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", flowValid);
        if (!flowValid) {
            initFlowInteractor();
        }
    }

    /**
     * Uses the same emoji conversion and null-when-unchanged rule as sendBinderTextMessage, but
     * shares through flowInteractor for postEntity and without baseObject.
     */
    public void sendFlowTextMessage(PostEntity postEntity, String text, List<String> message_ids) {
        if (flowInteractor != null) {
            // replace emoji key and text
            String original = text;
            Map<String, String> replacements = EmojiCodes.getReplacements();
            for (Map.Entry entry : replacements.entrySet()) {
                text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            String text2 = original;
            if (text.equals(text2)) {
                text2 = null;
            }
            flowInteractor.shareBinder(postEntity, text, text2, message_ids, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    public void updateTodoDescription(String description) {
        if (flowInteractor != null) {
            flowInteractor.createBinder(binder.getName(), null, description, binder.isMarked(), null);
        }
    }

    /**
     * wids replace the assignee list and name replaces the title, while the note and mark come
     * from binder.
     */
    public void updateTodoAssignees(String name, List<String> wids) {
        if (flowInteractor != null) {
            flowInteractor.createBinder(name, wids, binder.getNote(), binder.isMarked(), null);
        }
    }

    /**
     * Hands the time to flowInteractor.archiveBinder with no callback, so the outcome is not
     * reported back.
     */
    public void setRemindMe(long date) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", date);

        if (flowInteractor != null) {
            flowInteractor.archiveBinder(date, null);
        }
    }

    @Override
    public void onLoadStarted() {
        Log.i(TAG, "onBinderFlowUpdated");
        if (view != null) {
            view.hideLoading();
            view.showLoadingView();
        }
    }

    /**
     * Each change to the member list, whether an addition or a removal, fetches the contacts
     * again; onItemsAdded also recomputes the read-only state.
     */
    @Override
    public void onItemsLoaded(List<Member> items) {
        refreshMembers();
    }

    /***
     * 按路径上传文件
     */
    public void uploadFilesFromPaths(final BinderFolder parent, List<String> paths, final boolean needHighlight) {
        // Uploads each path as its own file. Empty paths and paths FileInfo cannot read are
        // dropped, and a file without a name gets a random UUID. A usage-limit hit aborts
        // everything, while the size limit only asks the view to retry and the upload goes on.
        // Names are made unique against the listing for a null folder, then each file goes to
        // uploadResourceFile with parent.
        if (paths == null || paths.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }

        final List<FileInfo> infos = new ArrayList<>(paths.size());
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                FileInfo info = FileInfo.fromPath(path);
                if (info != null) {
                    if (TextUtils.isEmpty(info.getName())) {
                        // UUID.randomUUID() id set as file name
                        info.setName(UUID.randomUUID().toString());
                    }
                }
                if (info != null) {
                    infos.add(info);
                }
            }
        }

        if (UsageLimitUtils.checkFileInfosLimit(infos)) {
            return;
        }

        if (FileUtils2.isOverSizeLimit(infos)) {
            if (view != null) {
                view.onRetry();
            }
        }

        // All names are resolved from this one listing, so files in the same batch are not checked
        // against each other.
        subFileInteractor.subscribeSubFiles(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                for (FileInfo info : infos) {
                    String name = EntityNames.makeUniqueName(info.getName(), files);
                    uploadResourceFile(parent, info, name, needHighlight);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /***
     * 发送文件到指定组件
     */
    public void uploadFileUris(final BinderFolder parent, List<Uri> uris, final boolean needHighlight) {
        // Same pipeline as uploadFilesFromPaths, but each Uri is read through the app context. The
        // list itself must not be null, null entries are skipped, and an empty list passes through
        // without any upload.
        final List<FileInfo> infos = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            //寻找，如果有则添加 没有则不处理
            FileInfo info = null;
            if (uri != null) {
                info = FileInfo.fromUri(BinderAppManager.getAppContext(), uri);
                if (info != null) {
                    if (TextUtils.isEmpty(info.getName())) {
                        // UUID.randomUUID() id set as file name
                        info.setName(UUID.randomUUID().toString());
                    }
                }
                if (info != null) {
                    infos.add(info);
                }
            }
        }

        if (UsageLimitUtils.checkFileInfosLimit(infos)) {
            return;
        }

        if (FileUtils2.isOverSizeLimit(infos)) {
            if (view != null) {
                view.onRetry();
            }
        }

        subFileInteractor.subscribeSubFiles(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                for (FileInfo info : infos) {
                    String name = EntityNames.makeUniqueName(info.getName(), files);
                    uploadResourceFile(parent, info, name, needHighlight);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Sharing is allowed when no tags have arrived, when Show_Share is absent, or when its value
     * is exactly "1". For example, {"Show_Share":"0"} or {"Show_Share":"true"} hides it.
     */
    public boolean canShare() {
        return featureFlags == null ||
                !featureFlags.containsKey("Show_Share") ||
                featureFlags.get("Show_Share").equals("1");
    }

    /**
     * Sends one file through flowInteractor.uploadBinderCover, passing the Uri, the path and a
     * flag telling whether the Uri is set. The view is finished on success and on failure. With
     * needHighlight, the first reference in the result goes to showPdfFile if it is a BinderFile;
     * other types or an empty list are ignored.
     */
    public void uploadResourceFile(BinderFolder parent, final FileInfo info, String name, final boolean needHighlight) {
        if (flowInteractor == null) {
            return;
        }

        flowInteractor.uploadBinderCover(parent, info.getUri(), name, info.getPath(),
                info.getUri() != null, new ResultCallback<ReferencingFile>() {
                    @Override
                    public void onCompleted(final ReferencingFile res) {
                        if (view != null) {
                            view.finishView();
                        }

                        if (needHighlight) {
                            List<EntityBase> files = res.retrieveReferences();
                            if (files != null && !files.isEmpty()) {
                                EntityBase file = files.get(0);
                                if (file instanceof BinderFile) {
                                    showPdfFile(info.getName(), (BinderFile) file);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.finishView();
                        }
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public void onBindersLoaded(List<NamedEntity> items) {
        if (view != null) {
            view.showNetworkError();
        }
    }

    @Override
    public void onMembersRemoved(List<Task> items) {
        if (view != null) {
            view.showNetworkError();
        }
    }

    /**
     * Same rule as canShare, keyed on Show_Add_File.
     */
    public boolean canAddFile() {
        return featureFlags == null ||
                !featureFlags.containsKey("Show_Add_File") ||
                featureFlags.get("Show_Add_File").equals("1");
    }

    /**
     * The badge is cleared only when a board is known and flagged is true. The notification to
     * cancel is keyed by the first non-empty of preferredId, chat's object id, or the board id of
     * a UserBinder baseObject. For example, a null preferredId and a chat with id b1 cancels b1.
     * If chat exists but its id is empty, the UserBinder case is not tried.
     */
    public void clearBinderNotification() {
        if ((chat != null) && flagged) {
            chat.getUserBoard().clearUnreadBadge(null);
        }

        String boardId = null;
        if (!TextUtils.isEmpty(preferredId)) {
            boardId = preferredId;
        } else if (chat != null) {
            boardId = chat.getObjectId();
        } else if (baseObject != null) {
            if (baseObject instanceof UserBinder) {
                UserBinder binder = (UserBinder) baseObject;
                boardId = binder.getBoardId();
            }
        }

        if (!TextUtils.isEmpty(boardId)) {
            BinderNotificationManager.getInstance().cancelNotification(boardId);
        }
    }

    /**
     * Passes the state to flowInteractor.setVisibility without a callback.
     */
    public void setTodoCompleted(boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        if (flowInteractor != null) {
            flowInteractor.setVisibility(isCompleted, null);
        }
    }

    /**
     * Refreshes members and the bot list, then rebuilds binder. With an initialBinder, the ids are
     * copied and the flow interactor is set up at once. With a WorkflowTask base object, the task
     * with a matching id is found in the fetchUsers result, its flow becomes initialBinder, and
     * setup follows; no match hides the progress. Any other case just hides the progress shown in
     * attachView.
     */
    @Override
    public void onOnlineChanged(boolean online) {
        if (binderInteractor != null) {
            refreshMembers();
            binderInteractor.fetchFolders(new ResultCallback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> bots) {
                    if (view != null) {
                        view.showMedia(bots);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }


        // Each call replaces binder with a fresh BinderFlow that holds only the two ids copied
        // below.
        binder = new BinderFlow();
        if (initialBinder != null) {
            binder.setId(initialBinder.getId());
            binder.setObjectId(initialBinder.getBinderId());
            initFlowInteractor();
        } else if (baseObject instanceof WorkflowTask) {
            binderInteractor.fetchUsers(new ResultCallback<List<WorkflowTask>>() {
                @Override
                public void onCompleted(List<WorkflowTask> result) {
                    WorkflowTask workflow = null;
                    // TextUtils.equals also treats two null ids as equal.
                    for (WorkflowTask task : result) {
                        if (TextUtils.equals(task.getId(), baseObject.getId())) {
                            workflow = task;
                            break;
                        }
                    }

                    if (workflow != null) {
                        binderInteractor.fetchItemDetail(workflow, new ResultCallback<BinderFlow>() {
                            @Override
                            public void onCompleted(BinderFlow flow) {
                                // Keeping the fetched flow in initialBinder lets onResumed retry
                                // the setup if this attempt fails.
                                initialBinder = flow;
                                binder.setId(initialBinder.getId());
                                binder.setObjectId(initialBinder.getBinderId());
                                initFlowInteractor();
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        } else {
            hideProgress();
        }
    }

    /**
     * Read-only means the relation with the bound board is blocked, the same test
     * refreshReadOnlyState uses.
     */
    public boolean isReadOnly() {
        return ConversationUtils.isRelationBlocked(this.chat);
    }

    @Override
    public void onItemsAdded(List<Member> items) {
        refreshReadOnlyState();
        refreshMembers();
    }

    /**
     * Edits a feed's text through messageInteractor.assignUsers. Unlike the other send methods,
     * unchanged text sends an empty second argument instead of null.
     */
    public void updateComment3(Feed feed, String text, List<String> message_ids) {
        if (messageInteractor != null) {
            // replace emoji key and text
            String original = text;
            Map<String, String> replacements = EmojiCodes.getReplacements();
            for (Map.Entry entry : replacements.entrySet()) {
                text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            String text2 = original;
            if (text.equals(text2)) {
                text2 = "";
            }
            messageInteractor.assignUsers(feed, text, text2, message_ids, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Forwards the new assignee to flowInteractor.updateBinder without a callback; the log also
     * records baseObject.
     */
    public void assignTodo(User2 newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (flowInteractor != null) {
            flowInteractor.updateBinder(newAssignee, null);
        }
    }

    @Override
    public void onItemsRemoved(List<Member> items) {
        refreshMembers();
    }

    /**
     * Calls setAccessControl with false and no user list; assignTodoToUsers makes the same call
     * with true and the wids.
     */
    public void clearTodoAssignees() {
        if (flowInteractor != null) {
            flowInteractor.setAccessControl(false, binder.getName(), null, null);
        }
    }

    /**
     * When the target is the current board, the files are only referenced into the flow. For
     * another board, names are first made unique against this board's listing. A temporary
     * interactor bound to the target board then copies the files from this board, the copies are
     * referenced here, and the temporary interactor is cleaned up on both outcomes. chat must be
     * set.
     */
    public void copyFiles(final String targetBinderId, final List<BinderFile> files) {
        if (TextUtils.equals(targetBinderId, chat.getObjectId())) {
            createReferences(files, null);
        } else {
            resolveFileNames(null, files, new ResultCallback<List<String>>() {
                @Override
                public void onCompleted(List<String> names) {
                    final SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
                    Board targetBoard = new Board();
                    targetBoard.setObjectId(targetBinderId);
                    interactor.init(targetBoard, null, null);
                    // Read from the enable_suppress_feed_for_copy_file flag and passed through as
                    // the suppressFeed argument of copyFiles.
                    boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                    interactor.copyFiles(files, chat.getObjectId(), null, names, suppressFeed, false, new ResultCallback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> newFiles) {
                            interactor.cleanup();
                            if (newFiles != null) {
                                createReferences(newFiles, null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
                            interactor.cleanup();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Each interactor is cleaned up and set to null, so callbacks that check for null afterwards
     * stop early. The unregister call is wrapped so that a failure there is logged and
     * pendingFiles is still cleared.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (messageInteractor != null) {
            messageInteractor.cleanup();
            messageInteractor = null;
        }
        if (subFileInteractor != null) {
            subFileInteractor.cleanup();
            subFileInteractor = null;
        }
        pendingComment = null;
        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "unregister error");
        }
        pendingFiles.clear();
    }

    /**
     * The incoming feed list goes to view.removeFeeds, and the notification is cleared while a
     * view is attached.
     */
    @Override
    public void onBindersAdded(List<Feed> list) {
        Log.i(TAG, "onActivitiesCreated");
        if (view != null) {
            view.removeFeeds(list);
            clearBinderNotification();
        }
    }

    /**
     * Links files or pages into the flow through reorderItems. The file create paths end here,
     * either at once or when a pending upload's descriptor completes. Nothing is linked without a
     * flow interactor.
     */
    protected void createReferences(List<BinderFile> files, List<Page> pages) {
        if (flowInteractor != null) {
            flowInteractor.reorderItems(files, pages, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createReferences onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Reloads the flow detail, then shows the network error view as the other list callbacks do.
     */
    @Override
    public void onBindersUpdated(List<NamedEntity> items) {
        loadFlowDetail();
        if (view != null) {
            view.showNetworkError();
        }
    }

    /**
     * Looks up the feed by message id through messageInteractor.getBinder; nothing changes if
     * messageInteractor is null.
     */
    public void loadPendingComment(String message_id) {
        if (messageInteractor != null) {
            pendingComment = messageInteractor.getBinder(message_id);
        }
    }

    /**
     * The usage limit and a missing interactor abort before anything is sent. A photo that must
     * keep its original is forced to send it. The name comes from the last path segment of the
     * photo file, made unique. The callback checks the interactor again because cleanup can run
     * while the name resolves.
     */
    public void createImageFile(final MediaPickResult.PhotoItem photo) {
        if (UsageLimitUtils.checkFilePathLimit(photo.path)) {
            return;
        }
        if (fileImportInteractor == null) {
            return;
        }
        if (photo.mustSendOriginal) {
            photo.sendOriginal = true;
        }
        resolveFileName(null, new File(photo.path).getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null) {
                    return;
                }
                // originalPath is passed only when sending the original. The returned Response,
                // not the callback, is what links the file to the flow, through
                // handleCreateFileResponse2.
                Response response = fileImportInteractor.prepareTimedMessage(null, photo.path, name, photo.width, photo.height, photo.caption,
                        photo.sendOriginal ? photo.originalPath : null, true, null, new ResultCallback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile result) {
                                Log.i(TAG, "createImageFile onCompleted()");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
                                if (view != null) {
                                    view.showError(errorCode, message);
                                }
                            }
                        });
                handleCreateFileResponse2(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Appends the changed feeds. If any of them has type 606, it posts the refresh event and shows
     * the loading view once, however many such feeds there are.
     */
    @Override
    public void onBindersChanged(List<Feed> list) {
        Log.i(TAG, "onActivitiesDeleted");
        if (view != null) {
            view.appendFeeds(list);
        }

        for (Feed activity : list) {
            if (activity.getType() == 606) {
                postActivityRefreshEvent();
                if (view != null) {
                    view.showLoadingView();
                }
                break;
            }
        }
    }

    /**
     * A null list is logged and ignored, and an empty one does nothing. Each photo is handled
     * separately, so the limits are checked per photo.
     */
    public void createImageFiles(List<MediaPickResult.PhotoItem> model) {
        if (model == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (model.size() != 0) {
            for (MediaPickResult.PhotoItem photo : model) {
                createImageFile(photo);
            }
        }
    }

    /**
     * True only when a board is bound and its user board is an org public board.
     */
    public boolean canManageBinder() {
        return chat != null && chat.getUserBoard().isOrgPublicBoard();
    }

    @Override
    public void onTemplatesUpdated(List<FileReferences> items) {
        if (view != null) {
            view.showLoadingView();
        }
    }

    /**
     * Uses extra as the base file name and sends the photo path together with its location. Unlike
     * createImageFile, it checks no usage limit.
     */
    public void createLocationFile(final MediaPickResult.PhotoItem photo, String extra) {
        resolveFileName(null, extra, new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null) {
                    return;
                }
                Response response = fileImportInteractor.sendMessageWithExtras(null, photo.path, name, photo.width, photo.height, photo.caption, photo.location,
                        true, null, new ResultCallback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile result) {
                                Log.i(TAG, "createLocationFile onCompleted()");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, message);
                            }
                        });

                handleCreateFileResponse2(response);
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Sends the url with its title as a text message; an empty url or a missing interactor is
     * logged and ignored. A pending response links the new file.
     */
    public void createUrlFile2(String url, final String title) {
        if (fileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        Response res = fileImportInteractor.sendTextMessage(null, url, title, true, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                Log.i(TAG, "createUrlFile onCompleted()");
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
        handleCreateFileResponse2(res);
    }

    /**
     * A null info is rejected up front. The usage limit aborts the upload, while the
     * size limit only notifies the view. A Uri upload defers its reference until
     * onFileDescriptorCompleted; a path upload gets its reference straight from the returned
     * response.
     */
    public void createVideoFile2(final MediaPickResult.VideoItem info) {
        if (info == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }

        if (UsageLimitUtils.checkFileSizeLimit(info.getSize())) {
            return;
        }

        if (FileUtils2.isSizesOverLimit(new long[]{info.getSize()})) {
            if (view != null) {
                view.onRetry();
            }
        }

        resolveFileName(null, info.getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null) {
                    return;
                }
                // One callback serves both send paths. onFileDescriptorCompleted only finds an
                // entry for Uri uploads, where handleCreateFileResponseForUriFile2 stored it.
                // Removing the entry after use keeps the map from growing, and a repeated
                // completion for the same request finds nothing.
                FileUploadCallback<BinderFile> mCallback = new FileUploadCallback<BinderFile>() {

                    @Override
                    public void onFileDescriptorCompleted(String requestId) {
                        Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", requestId);
                        BinderFile file = pendingFiles.get(requestId);
                        if (file != null) {
                            createReferences(Arrays.asList(file), null);
                            pendingFiles.remove(requestId);
                        }
                    }

                    @Override
                    public void onCompleted(BinderFile result) {
                        Log.i(TAG, "createVideoFile() onCompleted");
                        if (view != null) {
                            view.finishView();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.finishView();
                            view.showError(errorCode, message);
                        }
                    }
                };
                // A Uri takes precedence over a file; with neither, nothing is sent and the view
                // is not finished.
                Response response;
                if (info.uri != null) {
                    response = fileImportInteractor.sendAttachment(null, info.uri, name, true, null, mCallback);
                    handleCreateFileResponseForUriFile2(response);
                } else if (info.file != null) {
                    response = fileImportInteractor.prepareMessage(null, info.file.getPath(), name, true, null, mCallback);
                    handleCreateFileResponse2(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * The url serves as the base file name. The returned page file is referenced directly, so no
     * Response handling is needed.
     */
    public void createWebFile(String title, String url, final int width, final int height, final String icon) {
        resolveFileName(null, url, new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null) {
                    return;
                }
                fileImportInteractor.sendPagedMessage(null, title, name, width, height, icon, true, null,
                        new ResultCallback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile result) {
                                if (result != null) {
                                    createReferences(Arrays.asList(result), null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * extra is the base name. The created file is shown to the view and then referenced; the view
     * is called even when the file is null.
     */
    public void createWhiteboardFile(final int width, final int height, String extra) {
        resolveFileName(null, extra, new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null) {
                    return;
                }
                fileImportInteractor.sendAudioMessage(null, width, height, name, true, new ResultCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        if (view != null) {
                            view.showAttachment(file);
                        }
                        if (file != null) {
                            createReferences(Arrays.asList(file), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Uses flowInteractor without a null check, so it must not run before initFlowInteractor or
     * after cleanup. The progress indicator hides on both outcomes.
     */
    public void deleteFlowAttachment(FileReferences template) {
        showProgress();
        flowInteractor.deleteTemplate(template, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFlowAttachment errorCode = {}, message = {}", errorCode, message);
                hideProgress();
            }
        });
    }

    /**
     * A feed of type 102 marked as a flow reply is removed through messageInteractor. Any other
     * feed has its related item sent to flowInteractor.setBinderInfo. The related item is taken
     * from FeedItemUtil before the type is checked.
     */
    public void deleteFlowItem(Feed activity) {
        PostEntity entity = FeedItemUtil.getRelatedItem(activity);

        if (activity.getType() == 102 && activity.isFlowReply()) {
            if (messageInteractor != null) {
                messageInteractor.removeItem(entity, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        } else {
            if (flowInteractor != null) {
                flowInteractor.setBinderInfo(entity, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void todoItem2) {

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteTextMessage errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * True when a board is bound and its owner, or failing that its owner delegate, is the current
     * user or delegated.
     */
    public boolean hasDelegatedAccess() {
        if (chat != null) {
            if (chat.getOwner() != null && (chat.getOwner().isMyself() || chat.getOwner().isDelegated())) {
                return true;
            } else if (chat.getOwnerDelegate() != null && (chat.getOwnerDelegate().isMyself() || chat.getOwnerDelegate().isDelegated())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as canShare, keyed on Allow_CopyMove_AnotherBinder.
     */
    public boolean canCopyMoveToAnotherBinder() {
        return featureFlags == null ||
                !featureFlags.containsKey("Allow_CopyMove_AnotherBinder") ||
                featureFlags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void onMembersUpdated(List<Task> items) {
        if (view != null) {
            view.showNetworkError();
        }
    }

    /**
     * Factory for the flow interactor. It is package-private, so only subclasses in this package
     * can replace it.
     */
    BinderInteractor4 createFlowInteractor() {
        return new ChecklistInteractorImpl();
    }

    @Override
    public void onBindersRemoved(List<NamedEntity> items) {
        if (view != null) {
            view.showNetworkError();
        }
    }

    /**
     * Factory called once, from initialize; subclasses may return another board interactor.
     */
    protected BoardInteractor3 createBinderInteractor() {
        return new FileInteractor2();
    }

    public void assignTodoToUsers(String name, List<String> wids) {
        if (flowInteractor != null) {
            flowInteractor.setAccessControl(true, name, wids, null);
        }
    }

    @Override
    public void attachView(T view) {
        super.attachView(view);

        this.view = view;
        String boardId = preferredId;
        if (TextUtils.isEmpty(boardId)) {
            if (initialBinder != null) {
                boardId = initialBinder.getBinderId();
            }
            if (TextUtils.isEmpty(boardId) && baseObject != null) {
                if (baseObject instanceof TodoItem2) {
                    boardId = ((TodoItem2) baseObject).getBinderId();
                }
            }
        }

        if (!TextUtils.isEmpty(boardId)) {
            showProgress();
            chat = new Board();
            chat.setObjectId(boardId);
            binderInteractor.registerStateListener(this);
            binderInteractor.fetchUserProfile(boardId, null);
            if (fileImportInteractor != null) {
                fileImportInteractor.cleanup();
            }
            fileImportInteractor = new ChatFileInteractor();
            fileImportInteractor.removeMessage(chat);

            // The controller is looked up in ActionListenerManager by board id under
            // "ChatController"; when one is registered, its content-filter listener is passed to
            // the file interactor.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(boardId, "ChatController");
            if (chatController != null) {
                fileImportInteractor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
            }

            if (messageInteractor != null) {
                messageInteractor.cleanup();
            }
            messageInteractor = new MemberRequestInteractorImpl();
            messageInteractor.addBinderListener(chat, this);
            if (subFileInteractor != null) {
                subFileInteractor.cleanup();
            }
            subFileInteractor = new PublicLinkInteractorImpl();
            subFileInteractor.init(chat, null, null);
        }
    }

    /**
     * The base flow reports comments as disabled; subclasses can return true.
     */
    public boolean isCommentsEnabled() {
        return false;
    }

    @Override
    public void onError2(int errorCode, String message) {
    }

    @Override
    public void onWarning(int errorCode, String message) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onFinished2() {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onBindersAdded2(List<Feed> items) {
    }

    @Override
    public void onBindersUpdated2(List<Feed> items) {
    }

    @Override
    public void onBindersDeleted(List<Feed> items) {
    }

    @Override
    public void onMemberUpdated(Member entry, long lastSeen) {
    }

    /**
     * Shows the loading view and broadcasts binder with code 193 on the default EventBus.
     */
    @Override
    public void onLoadFinished() {
        if (view != null) {
            view.showLoadingView();
        }

        ActionPayload bindersEvent = new ActionPayload(binder, 193);
        EventBus.getDefault().post(bindersEvent);
    }

    @Override
    public void onLoadFailed() {
        Log.i(TAG, "onFlowTodoUpdated");
        if (view != null) {
            view.showLoadingView();
        }
    }

    @Override
    public void onProgress(int errorCode, String message) {
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload event) {
    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry member) {
    }

    @Override
    public void onTemplatesRemoved(List<FileReferences> items) {
        if (view != null) {
            view.showLoadingView();
        }
    }

    /**
     * Registers on EventBus first and always creates binderInteractor, even for a null flow. With
     * a flow, that flow is kept as initialBinder, and chat is built from its binder id together
     * with the three board-scoped interactors, which attachView may later replace.
     */
    @Override
    public void initialize(BinderFlow binder) {
        EventBus.getDefault().register(this);

        binderInteractor = createBinderInteractor();
        if (binder == null) {
            return;
        }

        initialBinder = binder;
        chat = new Board();
        chat.setObjectId(binder.getBinderId());

        fileImportInteractor = new ChatFileInteractor();
        fileImportInteractor.removeMessage(chat);

        messageInteractor = new MemberRequestInteractorImpl();
        messageInteractor.addBinderListener(chat, this);

        subFileInteractor = new PublicLinkInteractorImpl();
        subFileInteractor.init(chat, null, null);
    }

    /**
     * Only a PENDING response links anything. The file id is the item_id of the first entry in the
     * file_id list, or the plain file_id string when the list is missing or empty; later entries
     * are ignored. A placeholder BinderFile with that id on the current board is referenced at
     * once. For example, a list with item ids a and b links only a.
     */
    protected void handleCreateFileResponse2(Response response) {
        if (response == null) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.PENDING) {
            // map the file id
            BinderFile file = null;
            ResponseData res = response.getData();
            if (res != null) {
                List<ResponseData> fileResponseList = res.getDataList("file_id");
                String fileId = null;
                // file response list
                if (fileResponseList != null && !fileResponseList.isEmpty()) {
                    // get the first one, multiple response convert not implemented
                    ResponseData fileResponse = fileResponseList.get(0);
                    if (fileResponse != null) {
                        fileId = fileResponse.getString("item_id");
                    }
                } else {
                    fileId = res.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponse(), id={}", fileId);
                if (!StringUtils.isEmpty(fileId)) {
                    file = new BinderFile();
                    file.setId(fileId);
                    // chat must be set, because the file's object id comes from it.
                    file.setObjectId(chat.getObjectId());
                }
            }
            if (file != null) {
                createReferences(Arrays.asList(file), null);
            }
        }
    }

    /**
     * Parses the file id the same way as handleCreateFileResponse2, but does not reference it yet.
     * The placeholder is stored in pendingFiles under the response's request id, and
     * onFileDescriptorCompleted links it later. A response without an id stores nothing.
     */
    protected void handleCreateFileResponseForUriFile2(Response response) {
        Log.d(TAG, "handleCreateFileResponseForUriFile() response={}", response);

        if (response == null) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.PENDING) {
            // map the file id
            BinderFile file = null;
            ResponseData res = response.getData();
            if (res != null) {
                List<ResponseData> fileResponseList = res.getDataList("file_id");
                String fileId = null;
                // file response list
                if (fileResponseList != null && !fileResponseList.isEmpty()) {
                    // get the first one, multiple response convert not implemented
                    ResponseData fileResponse = fileResponseList.get(0);
                    if (fileResponse != null) {
                        fileId = fileResponse.getString("item_id");
                    }
                } else {
                    fileId = res.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponseForUriFile(), id={}", fileId);
                if (!StringUtils.isEmpty(fileId)) {
                    file = new BinderFile();
                    file.setId(fileId);
                    file.setObjectId(chat.getObjectId());
                }
            }

            // map requestId
            String requestId = response.getRequestId();
            Log.d(TAG, "handleCreateFileResponseForUriFile(), requestId={}", requestId);
            if (file != null) {
                pendingFiles.put(requestId, file);
            }
        }
    }

    /**
     * Same rule as canShare, keyed on Show_Todo.
     */
    public boolean canShowTodo() {
        return featureFlags == null ||
                !featureFlags.containsKey("Show_Todo") ||
                featureFlags.get("Show_Todo").equals("1");
    }

    /**
     * Imports a desktop entry from an agent device into the bound board's user board. A temporary
     * agent interactor is set up for the current user and cleaned up on success, on failure, and
     * when no board is bound; progress hides in every case. A null device or entry returns before
     * any progress is shown.
     */
    public void importDesktopFiles(final AgentDevice device, final FileEntry entry) {
        if ((device == null) || (entry == null)) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        final OrgMember user = SessionManager.getInstance().getCurrentUser();
        final BinderInteractor interactor = new AgentInteractorImpl();
        // Issued without a callback, so the import below does not wait for it.
        interactor.retrieveMemberBinders(user, null);

        if (chat != null) {
            interactor.addDocumentToBinder(device, entry, chat.getUserBoard().getBoardId(),
                    new ResultCallback<Void>() {

                        @Override
                        public void onCompleted(Void result) {
                            Log.i(TAG, "import desktop files - import files successfully!");
                            if (view != null) {
                                view.hideProgress();
                            }
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "import desktop files failed and error code is " + errorCode + ", error message is " + message);
                            if (view != null) {
                                view.hideProgress();
                            }
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }
                    });
        } else {
            if (view != null) {
                view.hideProgress();
            }
            interactor.cleanup();
        }
    }
}
