/*
 * Presents a board's folders and files and turns view actions into interactor calls. attachBinder
 * must run before attachView: it registers the presenter with EventBus and builds the two
 * interactors the rest of the class uses, and cleanup releases them and unregisters it. openFolder
 * is the hub. It records the current folder and subscribes to its subfolders and files, or to
 * signature files for a sign folder, then pushes what arrives to the view through
 * showCurrentItems. Listener callbacks and refreshList reopen the folder to redraw. Several
 * actions take two steps: one method stores a pending list, request or shared selection, and a
 * later EventBus ActionPayload consumes it.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.activity.ActivityItem;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * attachBinder hands this instance to fileInteractor.init as both listener arguments. Callbacks
 * check view for null because detachView may have run before a result lands.
 */
public class BinderFilesPresenter extends BasePresenter<FileListView, Board>
        implements FileListPresenter, FileListSource, FileItemHolder, SignatureInteractor2.SignatureItemsListener,
        SignatureInteractor2.SignatureFilesListener {
    private static final String TAG = "BinderFilesPresenter";

    /**
     * The board shown, set by attachBinder. It is read by the permission checks, createFolder and
     * the type 3 email share, and cleanup leaves it in place.
     */
    private Board binder;


    /**
     * Board-bound interactor built in attachBinder. It drives the folder, file and signature
     * subscriptions in openFolder, folder creation and upload cancelling. It is null after
     * cleanup, and createFolder and moveFile check for that before using it.
     */
    private SignatureInteractor2 fileInteractor;
    /**
     * Created in attachBinder and used for member, settings and folder fetches, for current-user
     * lookups and for the signature calls. Several methods call it without a null check
     * (renameFile2 and deleteFiles3, for example), so those must not run after cleanup.
     */
    private BoardInteractor3 binderInteractor;

    /**
     * Object id of the board, copied in attachBinder. It is used in fetchUserProfile and in the
     * short URLs built by createSignature and uploadPages, and is null after cleanup.
     */
    private String boardId;
    /**
     * Folder being shown; null means the board root. Only openFolder and cleanup assign it, and
     * the in-current-folder checks compare parents against it.
     */
    private BinderFolder currentFolder;
    /**
     * Links last shown to the user; the email payload of type 3 sends them. Replaced with empty
     * lists in cleanup.
     */
    private List<BinderFile> sharedFiles = new ArrayList<BinderFile>();
    /**
     * Folder selection recorded by renameFolder2. The type 3 email payload sends it with the other
     * two lists and empties it afterwards, whether the send completes or fails.
     */
    private List<BinderFolder> sharedFolders = new ArrayList<BinderFolder>();
    /**
     * Page selection sent together with the shared files and folders by the type 3 email payload.
     * It is cleared whenever a new selection is recorded.
     */
    private List<Page> sharedItems = new ArrayList<>();
    /**
     * Files stored by downloadFiles and consumed by the private copyFiles when an ActionPayload of
     * type 125 arrives. It is reset to null once that copy finishes, fails or is skipped.
     */
    private List<BinderFile> pendingCopyFiles;
    /**
     * Files stored by exportFiles and consumed by moveFiles when a type 126 payload with
     * action_module 5 arrives. It is reset to null after the move completes, fails or is skipped.
     */
    private List<BinderFile> pendingMoveFiles;
    /**
     * Converted PDF of the last SignatureFile passed to deleteFile. The type 112 payload with link
     * type 2 shares it by email, then sets it back to null on success or error.
     */
    private PageResource pendingSignatureRequest;
    /**
     * Last element list fetched by getElements, which returns whatever this holds at that moment.
     * Cleared in cleanup.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();
    /**
     * Subfolders of the current folder, null until the subscription answers. openFolder sets this
     * and subFiles to null first, so a redraw right after opening shows null rather than the
     * previous folder's content.
     */
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    /**
     * Files of the current folder or, for a sign folder, the signature files whose status is not
     * 10. showCurrentItems passes it to the view together with subFolders.
     */
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();
    /**
     * Board tags from fetchSettings. They stay null until settings arrive, and while null
     * isSelectionMode and isSignMode return true.
     */
    private Map<String, String> tags;
    /**
     * Whether createFolder has started a local-board sync; see createFolder for when it is set and
     * cleared.
     */
    private boolean localBoardSynced;

    /**
     * Taken from the has_board_owner_delegate setting and returned by canEdit. It stays false
     * until fetchSettings reports that key.
     */
    private boolean boardOwnerDelegate;
    /**
     * Root-only flag, set when any scanned signature file has a status other than 10. Every
     * openFolder resets it before the root subscription refills it.
     */
    private boolean hasUnfinishedFiles;
    /**
     * Set at the root when a signature file with status 20 names the current user as next signee.
     */
    private boolean hasMySignTurn;

    /**
     * Largest updated time among the signature files scanned at the root, 0 until they arrive. It
     * is passed to the view with the items.
     */
    private long latestUpdatedTime;

    /**
     * Shows progress at once and registers a state listener on binderInteractor, which therefore
     * must already exist: attachBinder or initialize has to run first. The callbacks that do work
     * refresh the member list, tell the view sharing started, or reopen the current folder; the
     * others are empty.
     */
    @Override
    public void attachView(FileListView newView) {
        this.view = newView;
        newView.showProgress();
        binderInteractor.registerStateListener(new BoardInteractor3.StateListener() {
            @Override
            public void onStarted() {
                if (view != null) {
                    view.onShareStarted();
                }
            }

            @Override
            public void onProgress(int i, String s) {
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
            public void onError2(int i, String s) {
            }

            @Override
            public void onWarning(int i, String s) {
            }

            @Override
            public void onCleared() {
            }

            @Override
            public void onItemsLoaded(List<Member> list) {
                refreshMembers();
            }

            @Override
            public void onMemberUpdated(Member member, long l) {
            }

            @Override
            public void onItemsAdded(List<Member> list) {
                if (view != null) {
                    view.onShareStarted();
                }
                // Outside a sign folder only onShareStarted runs. Inside one, the folder is
                // reopened if the current user is among the added members; the loop breaks at the
                // first match, so it is reopened once. The member list is then refreshed.
                if (currentFolder != null && currentFolder.isSignFolder()) {
                    for (Member m : list) {
                        if (m.isMyself()) {
                            refreshList();
                            break;
                        }
                    }
                    refreshMembers();
                    return;
                }
            }

            @Override
            public void onItemsRemoved(List<Member> list) {
                refreshMembers();
            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
            }

            @Override
            public void onOnlineChanged(boolean b) {
                // On a connection change the settings, members and bot list are fetched again.
                // Settings replace boardOwnerDelegate and tags only for keys that are present, so
                // a missing key keeps the earlier value.
                if (binderInteractor != null) {
                    binderInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onCompleted(Map<String, Object> settings) {
                            if (settings.containsKey("has_board_owner_delegate")) {
                                boardOwnerDelegate = (boolean) settings.get("has_board_owner_delegate");
                            }
                            if (settings.containsKey("tags")) {
                                tags = (Map<String, String>) settings.get("tags");
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                    refreshMembers();
                    binderInteractor.fetchFolders(new ResultCallback<List<Bot>>() {
                        @Override
                        public void onCompleted(List<Bot> result) {
                            if (view != null) {
                                view.onEntitiesAttached(result);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
                // Runs right after the fetch calls are issued, not inside their callbacks, and
                // even when binderInteractor is null. The folder is therefore reopened without
                // waiting for the new settings.
                openFolder(currentFolder);
            }
        });
        // No callback is given, so nothing here waits on the profile fetch.
        binderInteractor.fetchUserProfile(boardId, null);
    }

    /**
     * Only drops the view. The interactors and the state listener stay in place, and their
     * callbacks skip view work while view is null.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * True only once fetchSettings has reported has_board_owner_delegate as true.
     */
    @Override
    public boolean canEdit() {
        return boardOwnerDelegate;
    }

    /**
     * Reads the Show_Share tag. It returns true when tags are null, lack the key, or map it to
     * "1", and false for any other value; for example, Show_Share="0" returns false.
     */
    @Override
    public boolean isSelectionMode() {
        if (tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isSelectionMode, applied to the Allow_CopyMove_AnotherBinder tag. For example,
     * a value of "0" gives false and a missing key gives true.
     */
    @Override
    public boolean isSignMode() {
        if (tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canDelete() {
        return ConversationUtils.hasSocialType(binder);
    }

    @Override
    public boolean isReadOnly() {
        // isRelationBlocked holds where the user may write (an editor or owner of an active chat)
        return !ConversationUtils.isRelationBlocked(binder);
    }

    /**
     * Checks the self board user first, then the self member. Either one being an org public board
     * or a relation is enough for true; a null board, or null for both entries, gives false.
     */
    @Override
    public boolean canShare() {
        if (binder != null) {
            if (binder.getSelfBoardUser() != null) {
                if (binder.getSelfBoardUser().isOrgPublicBoard()) {
                    return true;
                }
                if (binder.getSelfBoardUser().isRelation()) {
                    return true;
                }
            }
            if (binder.getSelfMember() != null) {
                if (binder.getSelfMember().isOrgPublicBoard()) {
                    return true;
                }
                if (binder.getSelfMember().isRelation()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Switches the current folder and redraws. The view learns of the new folder and of the move
     * from the old one before any data arrives. A sign folder disables selection and lists
     * signature files; any other folder, including null for the root, enables selection and
     * subscribes to subfolders and files. Only at the root is a signature summary also built.
     */
    @Override
    public void openFolder(BinderFolder folder) {
        BinderFolder oldFolder = currentFolder;
        this.currentFolder = folder;
        if (view != null) {
            view.onFolderCreated(folder);
            view.onFoldersMoved(oldFolder, folder);
        }
        // Cleared before subscribing, so lists left from the previous folder are not shown for the
        // new one.
        subFolders.set(null);
        subFiles.set(null);
        if (folder != null && folder.isSignFolder()) {
            if (view != null) {
                view.setSelectionEnabled(false);
                view.onFolderRenamed(folder);
            }
            fileInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> signatureFiles) {
                    List<BinderFile> fileList = new ArrayList<>();
                    for (SignatureFile file : signatureFiles) {
                        // Signature files with status 10 are left out; for example, statuses 10,
                        // 20, 30 keep the last two. If none remain, the view falls back to the
                        // root.
                        if (file.getStatus() != 10) {
                            fileList.add(file);
                        }
                    }
                    subFiles.set(fileList);
                    if (fileList.isEmpty()) {
                        openFolder(null);
                    } else {
                        showCurrentItems();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "subscribeSignatureFiles - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        } else {
            if (view != null) {
                view.setSelectionEnabled(true);
                view.onFolderRenamed(null);
            }
            // Subfolders and files arrive through separate callbacks, and each one redraws. The
            // first redraw can show one list filled while the other is still null.
            fileInteractor.subscribeSubFolders(folder, new ResultCallback<List<BinderFolder>>() {
                @Override
                public void onCompleted(List<BinderFolder> result) {
                    subFolders.set(result);
                    showCurrentItems();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
            fileInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> result) {
                    subFiles.set(result);
                    showCurrentItems();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
        // Reset after the subscriptions are set up; the root scan below rebuilds them. In any
        // non-root folder they stay false and 0.
        hasUnfinishedFiles = false;
        hasMySignTurn = false;
        latestUpdatedTime = 0L;
        if (folder == null) {
            fileInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> signatureFiles) {
                    if (signatureFiles != null && !signatureFiles.isEmpty()) {
                        // Tracks the newest updated time, marks unfinished files, and stops at the
                        // first file with status 20 whose next signee is the current user. Because
                        // of the break, files after that one add nothing to latestUpdatedTime or
                        // hasUnfinishedFiles. Example: updated times 5, 9, 7 with the match at the
                        // second file give 9.
                        for (SignatureFile file : signatureFiles) {
                            if (file.getUpdatedTime() > latestUpdatedTime) {
                                latestUpdatedTime = file.getUpdatedTime();
                            }
                            if (file.getStatus() != 10) {
                                hasUnfinishedFiles = true;
                            }
                            if (file.getStatus() == 20 && file.getNextSignee() != null
                                    && file.getNextSignee().getActor().isMyself()) {
                                hasMySignTurn = true;
                                break;
                            }
                        }
                    }
                    // Redraws even for a null or empty list, so the reset summary values still
                    // reach the view.
                    showCurrentItems();
                }

                @Override
                public void onError(int errCode, String errMsg) {

                }
            });
        }
        if (view != null) {
            view.hideProgress();
            // Shows whatever subFolders and subFiles hold right now. They were cleared above, so
            // they are null until the subscriptions fill them and show them. A sign folder whose
            // files arrive empty falls back to the root through openFolder(null). That recursion
            // ends because the root is not a sign folder.
            view.showItems(subFolders.get(), subFiles.get(), hasUnfinishedFiles, hasMySignTurn, latestUpdatedTime);
        }
    }

    /**
     * 提交文件名称修改
     */
    @Override
    public void renameFile2(BinderFile file, String name) {
        // Renames through a fresh PublicLinkInteractorImpl bound to the current user, with no view
        // feedback; a failure is only logged. A non-empty file.getFileName() is appended after a
        // dot, so name "report" with getFileName() returning "x" sends "report.x". A null or empty
        // value sends name unchanged.
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        if (!StringUtils.isEmpty(file.getFileName())) {
            name = name + "." + file.getFileName();
        }
        interactor.renameFile(file, name, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Cancels the upload of file through fileInteractor and does nothing after cleanup. The
     * outcome is only logged.
     */
    @Override
    public void moveFile(BinderFile file) {
        if (fileInteractor != null) {
            fileInteractor.cancelUpload(file, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Calls shareEntity with the argument 90L on a fresh interactor bound to the current user.
     * Nothing is returned or shown here.
     */
    @Override
    public void shareFile(BinderFile file) {
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        interactor.shareEntity(file, 90L);
    }

    /**
     * Only stores the list; the copy runs when a type 125 ActionPayload reaches onSubscribeEvent.
     * A second call before that replaces the earlier list.
     */
    @Override
    public void downloadFiles(List<BinderFile> files) {
        pendingCopyFiles = files;
    }

    /**
     * Filters the caller's list in place, keeping files whose parent is the current folder, so the
     * list must be modifiable. The result goes to view.onFilesCopied even if filtering leaves it
     * empty; a null or empty input is ignored.
     */
    @Override
    public void onBinderFilesAdded(List<BinderFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        for (Iterator<BinderFile> iter = files.iterator(); iter.hasNext(); ) {
            BinderFile file = iter.next();
            if (!isFileInCurrentFolder(file)) {
                // silently remove the file mismatching current effective folder
                iter.remove();
            }
        }
        if (view != null) {
            view.onFilesCopied(files);
        }
    }

    /**
     * Filters the list the same way as onBinderFilesAdded and passes the kept files to
     * view.onFilesDeleted. onPagesUpdated also feeds this method.
     */
    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        for (Iterator<BinderFile> iter = files.iterator(); iter.hasNext(); ) {
            BinderFile file = iter.next();
            if (!isFileInCurrentFolder(file)) {
                // silently remove the file mismatching current effective folder
                iter.remove();
            }
        }
        if (view != null) {
            view.onFilesDeleted(files);
        }
    }

    /**
     * Keeps only folders directly inside the current folder, editing the passed list, and hands
     * them to view.onFoldersDeleted.
     */
    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return;
        }
        for (Iterator<BinderFolder> iter = folders.iterator(); iter.hasNext(); ) {
            BinderFolder folder = iter.next();
            if (!isFolderInCurrentFolder(folder)) {
                // silently remove the folder mismatching current effective folder
                iter.remove();
            }
        }
        if (view != null) {
            view.onFoldersDeleted(folders);
        }
    }

    /**
     * 刷新操作
     */
    @Override
    public void refreshList() {
        // Reopening resets both lists and the summary values and subscribes again. The view sees
        // nulls until the new lists arrive.
        openFolder(currentFolder);
    }

    /**
     * Goes up one level by opening the parent of the current folder. At the root, where
     * currentFolder is null, it does nothing.
     */
    @Override
    public void loadFiles() {
        if (currentFolder != null) {
            openFolder(currentFolder.getParent());
        }
    }

    /**
     * For a non-null list whose first item is a SignatureFile, only files.get(0) goes to
     * binderInteractor.removeMember and the method returns. Otherwise the whole list goes to
     * deleteFiles on a fresh interactor bound to the current user. Both outcomes are only logged.
     */
    @Override
    public void copyFiles(List<BinderFile> files) {
        // remove signature request
        if (files != null && files.get(0) instanceof SignatureFile) {
            binderInteractor.removeMember(files.get(0), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
            return;
        }

        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        interactor.deleteFiles(files, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Requests public view URLs for the files while showing progress. On success the files replace
     * any earlier shared files, folders and pages, and the URLs go to view.showMessage; the type 3
     * email payload later sends that selection. The selection changes only while a view is
     * attached.
     */
    @Override
    public void deleteFiles3(final List<BinderFile> files) {
        if (view != null) {
            view.showProgress();
        }
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        interactor.requestPublicViewUrls(files, null, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedItems.clear();
                    sharedFiles.addAll(files);
                    view.showMessage(files, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showResult(files, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * For a SignatureFile, stores its converted PDF as pendingSignatureRequest and opens it to get
     * URLs for view.showMessage, without showing progress; the type 2 email payload later shares
     * that request. For any other file, it requests the public view URL and makes the file the
     * single shared item.
     */
    @Override
    public void deleteFile(final BinderFile file) {
        if (file instanceof SignatureFile) {
            pendingSignatureRequest = ((SignatureFile) file).getConvertedPdf();
            binderInteractor.openBinder(pendingSignatureRequest, new PreviewCallback() {

                @Override
                public void onSuccess(String viewUrl, String thumbnailUrl, String sharedUrl) {
                    if (view != null) {
                        view.showMessage(file, viewUrl, thumbnailUrl, sharedUrl);
                    }
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", code, s);

                }
            });
            return;
        } else {
            if (view != null) {
                view.showProgress();
            }
        }
        // This local variable shadows the fileInteractor field, and it is bound to the current
        // user rather than the board.
        SignatureInteractor2 fileInteractor = new PublicLinkInteractorImpl();
        fileInteractor.init(binderInteractor.getCurrentUser(), null, null);
        fileInteractor.requestPublicViewUrl(file, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedItems.clear();
                    sharedFiles.add(file);
                    view.showMessage(file, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showResult(file, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * 创建一个新的文件夹
     */
    @Override
    public void createFolder(String name) {
        // Sync up local binder
        if (!localBoardSynced && binder.isLocal()) {
            // For a local board not yet synced, no folder is created here. The board is synced,
            // the resulting binder is fetched, and an ActivityItem of type CREATE_FOLDER is posted
            // on EventBus with the name as its title and the fetched binder attached.
            // currentFolder plays no part on this path.
            LocalBoardUtils.syncLocalBoard2(binder.getObjectId(), new ResultCallback<String>() {
                @Override
                public void onCompleted(String binderId) {
                    Log.i(TAG, "syncLocalBoard: response={}", binderId);
                    InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinder(binderId, new ResultCallback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");
                            // Inside this callback, binder is the fetched UserBinder, so the outer
                            // board is reached through BinderFilesPresenter.this.
                            ActivityItem item = new ActivityItem(ActivityItem.ActivityType.CREATE_FOLDER, BinderFilesPresenter.this.binder.getObjectId(), binder);
                            item.setTitle(name);
                            EventBus.getDefault().post(item);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                    localBoardSynced = false;
                }
            });
            // Set as soon as the sync starts, not when it completes, and cleared if the sync
            // fails. A later call for a local board then takes the branch below.
            localBoardSynced = true;
        } else {
            // The folder is created inside currentFolder (null meaning the root) and
            // then opens the new folder. After cleanup fileInteractor is null and nothing happens.
            if (fileInteractor != null) {
                if (view != null) {
                    view.showProgress();
                }
                // On success, progress hides and the new folder opens, which makes it
                // currentFolder. On error, progress hides and nothing opens.
                fileInteractor.createFolder(name, currentFolder, new ResultCallback<BinderFolder>() {
                    @Override
                    public void onCompleted(BinderFolder createdFolder) {
                        if (view != null) {
                            view.hideProgress();
                        }
                        openFolder(createdFolder);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Releases both interactors and resets per-board state; after it, attachBinder can register
     * and build the interactors again. It leaves binder, view, tags, boardOwnerDelegate,
     * pendingSignatureRequest and the three summary values untouched.
     */
    @Override
    public void cleanup() {
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        currentFolder = null;
        boardId = null;
        subFolders.set(null);
        subFiles.set(null);
        pendingCopyFiles = null;
        pendingMoveFiles = null;
        sharedFiles = new ArrayList<BinderFile>();
        sharedItems = new ArrayList<>();
        sharedFolders = new ArrayList<BinderFolder>();
        elements.set(null);
        localBoardSynced = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void sendFiles(String name, List<String> boardIds, ResultCallback<TodoItem2> callback) {
        TodoListInteractor interactor = new TodoListInteractorImpl();
        interactor.observeBinder(binderInteractor.getCurrentUser(), null);
        interactor.createBinder(name, null, boardIds, callback);
    }

    /**
     * A file belongs here when its parent is the same object as currentFolder or equal to it. At
     * the root both are null, so the file is kept; a null file is dropped. Example: currentFolder
     * F and a parent equal to F gives true.
     */
    private boolean isFileInCurrentFolder(BinderFile file) {
        if (file == null) {
            return false;
        }
        EntityBase base = file.getParent();
        if (currentFolder == base) {
            return true;
        }
        if (base != null && base.equals(currentFolder)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule for folders; a top-level folder has a null parent and matches the root.
     */
    private boolean isFolderInCurrentFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }
        EntityBase base = folder.getParent();
        if (currentFolder == base) {
            return true;
        }
        if (base != null && base.equals(currentFolder)) {
            return true;
        }
        return false;
    }

    /**
     * Recursive: a folder counts as empty only when neither it nor any nested subfolder holds
     * files. Example: A contains B, B contains C and none has files, giving true; one file in C
     * gives false. getSubFolders must not return null.
     */
    private boolean isFolderEmpty(BinderFolder folder) {
        List<BinderFile> files = folder.getFiles();
        if (files != null && !files.isEmpty()) {
            return false;
        }
        List<BinderFolder> subFolders = folder.getSubFolders();
        for (BinderFolder f : subFolders) {
            if (!isFolderEmpty(f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only stores the list for the move that a type 126 payload with action_module 5 triggers
     * later.
     */
    @Override
    public void exportFiles(List<BinderFile> files) {
        pendingMoveFiles = files;
    }

    /**
     * Passes the list unfiltered to view.onFilesExported. Unlike the added and updated callbacks,
     * it does not check the parent folder.
     */
    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        if (view != null) {
            view.onFilesExported(files);
        }
    }

    /**
     * Keeps folders whose parent is the current folder, editing the list in place, and passes them
     * to view.onFoldersLoaded.
     */
    @Override
    public void onFoldersAdded(List<BinderFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return;
        }
        for (Iterator<BinderFolder> iter = folders.iterator(); iter.hasNext(); ) {
            BinderFolder folder = iter.next();
            if (!isFolderInCurrentFolder(folder)) {
                // silently remove the folder mismatching current effective folder
                iter.remove();
            }
        }
        if (view != null) {
            view.onFoldersLoaded(folders);
        }
    }

    /**
     * If the current folder itself is among the deleted folders, its parent is opened instead, and
     * the loop stops at that match. Otherwise the whole list goes unfiltered to
     * view.onFoldersCopied.
     */
    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return;
        }
        boolean isFolderRemoved = false;
        for (BinderFolder folder : folders) {
            if (folder != null && folder.equals(currentFolder)) {
                isFolderRemoved = true;
                break;
            }
            isFolderInCurrentFolder(folder);
        }
        if (isFolderRemoved) {
            if (currentFolder != null) {
                openFolder(currentFolder.getParent());
            }
        } else {
            if (view != null) {
                view.onFoldersCopied(folders);
            }
        }
    }

    /**
     * At the root or inside a sign folder, the folder is reopened so the signature summary or list
     * is rebuilt. The view is then told of the new signature files in every case.
     */
    @Override
    public void onSignatureFilesAdded(List<SignatureFile> signatureFiles) {
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
        if (view != null) {
            view.onSignaturesLoaded(signatureFiles);
        }
    }

    /**
     * Reopens the root or a sign folder; in other folders the removal is ignored.
     */
    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> signatureFiles) {
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
    }

    /**
     * Same rule as onSignatureFilesRemoved, so updates matter only at the root or in a sign
     * folder.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
    }

    /**
     * Sends signatureFile and reason through binderInteractor.renameMember while showing progress.
     * An error with code 400 and message "item object not found" leads to view.onShareDone, and
     * any other error to view.hideLoading. Success only hides progress.
     */
    @Override
    public void signDocument(SignatureFile signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        showProgress();
        binderInteractor.renameMember(signatureFile, reason, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                hideProgress();
                if (view != null) {
                    if (errCode == 400 && "item object not found".equals(errMsg)) {
                        view.onShareDone();
                    } else {
                        view.hideLoading();
                    }
                }
            }
        });
    }

    @Override
    public void onPagesDeleted(List<Page> elements) {
    }

    /**
     * Opens the resource to get its URLs. It builds a short URL from the domain, "/board/",
     * boardId and ext, then appends the shared URL's tail from its last "&t="; a shared URL ending
     * in "&t=abc" adds "&t=abc". A null ref, or a null binderInteractor after cleanup, does
     * nothing.
     */
    @Override
    public void createSignature(String ext, final PageResource ref, final BinderFile file) {
        if (ref == null) {
            return;
        }
        // Read once up front and given to the view on both the success and the error path.
        final String oldNameWithExt = ref.getFileNameWithExtension();
        if (binderInteractor != null) {
            showProgress();
            binderInteractor.openBinder(ref, new PreviewCallback() {
                @Override
                public void onSuccess(String viewUrl, String thumbnailUrl, String sharedUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, thumbnailUrl, sharedUrl);
                    String shortUrl = BinderAppManager.getInstance().getDomainUrl() + "/board/" + boardId + ext;
                    int index = sharedUrl.lastIndexOf("&t=");
                    shortUrl = shortUrl + sharedUrl.substring(index, sharedUrl.length());
                    if (view != null) {
                        view.onFileRenamed(shortUrl, oldNameWithExt, file);
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                    if (view != null) {
                        String url = ref.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.showError(errorCode, errorMessage);
                        } else {
                            // On error, the resource's own URL and resource file are used when the
                            // URL is non-empty. Otherwise the error is shown.
                            view.onFileRenamed(url, oldNameWithExt, ref.getResourceFile());
                        }
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public BinderFolder getFolder() {
        return currentFolder;
    }

    /**
     * Deletes the folder only if it is empty (see isFolderEmpty), passing true to deleteFolder.
     * For a folder with files anywhere inside, progress is hidden and view.onSignatureSaved is
     * called instead. folder must be non-null.
     */
    @Override
    public void deleteFolder2(BinderFolder folder) {
        showProgress();
        if (isFolderEmpty(folder)) {
            SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
            interactor.init(binderInteractor.getCurrentUser(), null, null);
            interactor.deleteFolder(folder, true, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        } else {
            hideProgress();
            if (view != null) {
                view.onSignatureSaved();
            }
        }
    }

    /**
     * Works like deleteFiles3 but for one folder: it requests the folder's view URL and, on
     * success, makes the folder the only shared item and shows the URLs.
     */
    @Override
    public void renameFolder2(final BinderFolder folder) {
        if (view != null) {
            view.showProgress();
        }
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        interactor.requestFolderViewUrl(folder, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedItems.clear();
                    sharedFolders.add(folder);
                    view.showMessage(folder, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showResult(folder, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Renames folder to name through a fresh interactor bound to the current user; errors are only
     * logged.
     */
    @Override
    public void moveFolder(BinderFolder folder, String name) {
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        interactor.renameFolder(folder, name, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Only an update to the current folder reaches the view, as onDownloadStarted; other folders
     * are ignored.
     */
    @Override
    public void onFolderUpdated(BinderFolder folder) {
        if (folder != null && folder.equals(currentFolder)) {
            if (view != null) {
                view.onDownloadStarted();
            }
        }
    }

    @Override
    public void attachEntities(TodoItem2 item, final List<EntityBase> entities) {
        final EntityInteractor interactor = new TodoInteractorImpl();
        interactor.registerListener(item, null);
        interactor.addBinders(entities, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, errorMessage);
                interactor.cleanup();
            }
        });
    }

    /**
     * Starts listMembers on a temporary ElementsInteractorImpl for the page and returns whatever
     * elements holds once that call returns. That is the new list if the callback has already run,
     * and otherwise the list from an earlier call, or null.
     */
    @Override
    public List<SvgTag> getElements(Page svg) {
        final BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(svg, null);
        interactor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> out) {
                elements.set(out);
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
                interactor.cleanup();
            }
        });
        return elements.get();
    }

    /**
     * Collects the non-null files of the non-null pages and treats them as updated files, which
     * filters them by folder and notifies the view.
     */
    @Override
    public void onPagesUpdated(List<Page> out) {
        if (out != null && !out.isEmpty()) {
            List<BinderFile> files = new ArrayList<BinderFile>();
            for (Page card : out) {
                if (card != null) {
                    BinderFile file = card.getFile();
                    if (file != null) {
                        files.add(file);
                    }
                }
            }
            onBinderFilesUpdated(files);
        }
    }

    /**
     * Passes the pages to the view with no filtering.
     */
    @Override
    public void onPagesAdded(List<Page> out) {
        if (view != null) {
            view.onPagesLoaded(out);
        }
    }

    /**
     * Receives ActionPayload events between attachBinder and cleanup. Types 112, 120, 125 and 126
     * are handled, and any other type is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        switch (payload.getType()) {
            case 112: {
                // Reads the link type and collects contact emails, adding a null email as it is.
                // The view selection is cleared before anything is sent.
                int type = payload.getExtras().getInt("email_public_link_type");
                List<ContactInfo> contactInfoList = (List<ContactInfo>) payload.getTarget();
                List<String> emails = new ArrayList<String>();
                if (contactInfoList != null) {
                    for (ContactInfo contactInfo : contactInfoList) {
                        emails.add(contactInfo.getEmail());
                    }
                }
                if (view != null) {
                    view.onSelectionCleared();
                }
                // Type 3 emails the shared selection built by deleteFile, deleteFiles3 or
                // renameFolder2, and does nothing if all three lists are empty. This interactor is
                // bound to the board, not the current user. The lists are emptied on success and
                // on error, so a second send needs a new selection.
                if (type == 3) {
                    if (sharedFolders.size() == 0 && sharedFiles.size() == 0
                            && sharedItems.size() == 0) {
                        return;
                    }
                    SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
                    interactor.init(binder, null, null);
                    interactor.emailPublicViewUrl(sharedFolders, sharedFiles, sharedItems,
                            emails, null, new ResultCallback<Void>() {
                                @Override
                                public void onCompleted(Void result) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    sharedFiles.clear();
                                    sharedFolders.clear();
                                    sharedItems.clear();
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    sharedFiles.clear();
                                    sharedFolders.clear();
                                    sharedItems.clear();
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                                }
                            });
                } else if (type == 2 && pendingSignatureRequest != null) {
                    // Type 2 shares the stored signature request with the emails and clears it
                    // afterwards either way. Without a stored request, nothing is sent.
                    binderInteractor.shareBinderItem(pendingSignatureRequest, emails, null, new ResultCallback<Void>() {

                        @Override
                        public void onCompleted(Void result) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingSignatureRequest = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                            pendingSignatureRequest = null;
                        }
                    });
                }
                break;
            }
            case 120: {
                Bundle params = payload.getExtras();
                // A payload without extras ends the handler. Only a request from "FILES" tells the
                // view the refresh is done.
                if (params == null) {
                    return;
                }
                String from = params.getString("REQUEST_FROM");
                if ("FILES".equals(from)) {
                    if (view != null) {
                        view.onRefreshDone();
                    }
                }
                break;
            }
            case 125: {
                // Type 125 rebuilds the target folder from the parcel, or uses null when it is
                // absent. It then runs the private copyFiles with the target binder and the names
                // under arg_file_list, and that method copies the files stored by downloadFiles.
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(
                        payload.getExtras().getParcelable("BinderFolderVO"));
                BinderFolder folder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
                copyFiles(
                        (UserBinder) payload.getTarget(),
                        folder,
                        payload.getExtras().getStringArrayList("arg_file_list"));
                break;
            }
            case 126: {
                Bundle extras = payload.getExtras();
                // Type 126 is handled only when action_module is 5; otherwise the payload is
                // ignored and pendingMoveFiles stays stored.
                if (5 != extras.getInt("action_module")) {
                    break;
                }
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(
                        extras.getParcelable("BinderFolderVO"));
                BinderFolder folder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
                ArrayList<String> files = extras.getStringArrayList("arg_file_list");
                moveFiles(
                    (UserBinder) payload.getTarget(),
                    folder,
                    files);
                break;
            }
        }
    }

    /**
     * Fetches contacts, passing false as the first argument, and hands them to the view. Errors
     * are ignored, and after cleanup nothing happens.
     */
    private void refreshMembers() {
        if (binderInteractor != null) {
            binderInteractor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> result) {
                    if (view != null) {
                        view.onEntitiesLoaded(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Single redraw point for subscription results; it reads both lists and the three summary
     * values as they stand at that moment.
     */
    private void showCurrentItems() {
        if (view != null) {
            view.showItems(subFolders.get(), subFiles.get(), hasUnfinishedFiles, hasMySignTurn, latestUpdatedTime);
        }
    }

    /**
     * Must run before attachView, and only once between cleanups, because greenrobot EventBus
     * throws when the same subscriber registers twice. fileInteractor is bound to the board with
     * this presenter as both listeners, while binderInteractor is a FileInteractor2.
     */
    @Override
    public void attachBinder(Board binder) {
        EventBus.getDefault().register(this);
        this.binder = binder;
        fileInteractor = new PublicLinkInteractorImpl();
        fileInteractor.init(binder, this, this);

        binderInteractor = new FileInteractor2();
        this.boardId = binder.getObjectId();
    }

    public void initialize(Board binder) {
        attachBinder(binder);
    }

    /**
     * Second step of a copy. It needs a target binder and files stored by downloadFiles; otherwise
     * it clears the stored list and returns. New names come from EntityNames.getNames, and
     * suppressFeed from the enable_suppress_feed_for_copy_file flag. Success calls
     * view.onSignatureDeleted, failure view.onUploadStarted, and both clear the stored list.
     */
    private void copyFiles(UserBinder binder, BinderFolder folder, List<String> files) {
        if (binder == null || pendingCopyFiles == null) {
            pendingCopyFiles = null;
            return;
        }
        showProgress();
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        List<String> names = EntityNames.getNames(pendingCopyFiles, files);
        final UserBinder targetBinder = binder;
        interactor.copyFiles(pendingCopyFiles, binder.getBoardId(), folder, names, suppressFeed, false, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> out) {
                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.onSignatureDeleted(targetBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.onUploadStarted();
                }
                Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Second step of a move, mirroring copyFiles. It needs files stored by exportFiles, clears the
     * view selection, and moves them into binder.getInnerBoard() and folder. Success calls
     * view.onSignatureCreated and failure view.onFilesMoveFailed, and both clear the stored list.
     */
    private void moveFiles(UserBinder binder, BinderFolder folder, List<String> files) {
        if (binder == null || pendingMoveFiles == null) {
            pendingMoveFiles = null;
            return;
        }
        if (view != null) {
            view.onSelectionCleared();
        }
        showProgress();
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        List<String> names = EntityNames.getNames(pendingMoveFiles, files);
        final UserBinder targetBinder = binder;
        interactor.moveFiles(pendingMoveFiles, binder.getInnerBoard(), folder, names, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void out) {
                pendingMoveFiles = null;
                hideProgress();
                if (view != null) {
                    view.onSignatureCreated(targetBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                pendingMoveFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFilesMoveFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onSignaturesCleared() {

    }

    /**
     * Names the first page's resource, requests public URLs for all pages, and gives the view a
     * short URL built like createSignature's. The name is the file's name, or else the page
     * sequence; page type 70 adds ".mp4" and type 20 adds ".html". Unless isPdf is set, everything
     * from the first dot becomes ".pdf", so "scan.png" gives "scan.pdf" and sequence 3 gives
     * "3.pdf".
     */
    @Override
    public void uploadPages(final String pathSuffix, List<Page> ps, boolean isPdf) {
        if (ps == null || ps.isEmpty()) {
            return;
        }
        Page page = ps.get(0);
        final BinderFile file = page.getFile();
        String resource = file != null ? file.getName() : null;
        if (TextUtils.isEmpty(resource)) {
            resource = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            resource = resource + ".mp4";
        }
        if (page.getPageType() == 20) {
            resource = resource + ".html";
        }
        if (!isPdf) {
            // Cuts at the first dot, not the last, so "a.b.c" becomes "a.pdf", and a type 70 page
            // named "clip" ends as "clip.pdf".
            if (resource.contains(".")) {
                resource = resource.substring(0, resource.indexOf("."));
            }
            resource = resource + ".pdf";
        }

        if (view != null) {
            view.showProgress();
        }
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(binderInteractor.getCurrentUser(), null, null);
        final String rn = resource;
        interactor.requestPublicViewUrls(null, ps, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                // pathSuffix plays the role of ext in createSignature, and here the "&t=" tail is
                // taken from downloadUrl.
                String shortUrl = BinderAppManager.getInstance().getDomainUrl() + "/board/" + boardId + pathSuffix;
                int index = downloadUrl.lastIndexOf("&t=");
                shortUrl = shortUrl + downloadUrl.substring(index, downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.onFileRenamed(shortUrl, rn, file);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }

}
