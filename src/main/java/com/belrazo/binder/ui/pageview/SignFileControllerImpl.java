/*
 * Drives a document page and signing screen: it holds a Board and the interactors created in
 * initialize, reacts to board-state, signature-file and EventBus ActionPayload events, and reports
 * each result to an attached PageView. Calls must follow the order initialize, then attachView,
 * because attachView uses the board and the board interactor. cleanup releases the shared
 * interactors and unregisters from EventBus, while detachView only drops the view and the page
 * interactor. Signing runs from initSign or a board-load event into startMySign, which fills
 * signatureElements and elementPages; findSigner, findUser and findPageForSigner then walk those
 * collections. Callbacks check view for null before using it, because detachView can clear it
 * while requests are still in flight.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.ErrorListener;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.DocumentPageInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.vo.BoardPrivileges;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;

import org.apache.commons.lang3.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Besides SignFileController, it acts as the signature listener, the signature-files listener and
 * the board-state listener for the interactors set up in initialize and attachView, and it also
 * serves as a FileListSource.
 */
public class SignFileControllerImpl implements SignFileController, SignatureInteractor2.SignatureListener, FileListSource,
        SignatureInteractor2.SignatureFilesListener, BoardInteractor3.StateListener {
    static final String TAG = "SignFileControllerImpl";

    /**
     * Page types accepted by isPageSelected and passed under "page_type_white_list" in the bundle
     * that clearSigners builds. The array is boxed Integer so that Arrays.asList yields a
     * List<Integer> for that ArrayList; isPageSelected compares each entry by unboxing it.
     */
    private static final Integer[] PAGE_TYPE_WHITE_LIST = { 0, 10, 20, 50, 60 };

    /**
     * Page-bound interactor used only by addSignatureField and placeSignature.
     * registerPageElements cleans up the previous one before binding a new page, and detachView
     * releases it.
     */
    private BoardInteractor pageInteractor;
    /**
     * Created in initialize with this controller as its signature-files listener.
     * appendSignatureNames lists signature files through it, and onOnlineChanged and attachView
     * (for anonymous boards) call subscribeSignatureFiles on it. After cleanup it is null, and
     * appendSignatureNames then passes names through unchanged.
     */
    private SignatureInteractor2 publicLinkInteractor;
    /**
     * The attached screen, or null between detachView and the next attachView. Callbacks test it
     * before each use because requests can finish after the screen is gone.
     */
    PageView view;
    /**
     * Created in initialize and set to null by cleanup. Methods that call it directly, such as
     * deleteBinderFile and hideProgress, may only run between those two calls. attachView
     * registers this controller as its state listener, which routes board-load and member events
     * to onOnlineChanged and the member callbacks.
     */
    BoardInteractor3 boardInteractor;
    /**
     * Created in initialize with this controller as its signature listener. It carries signature
     * requests for addSigners, page retrieval for removeSignature, and setLocked.
     */
    private SignatureInteractor signatureInteractor;
    /**
     * Flow-details interactor owned by loadFlowDetails: each call cleans up the previous instance
     * before creating a new one, and cleanup releases the last one.
     */
    private BinderInteractor4 binderInteractor;
    private String boardId;
    /**
     * Set by setSignerFields. startMySign indexes this array and signerLevelColors with the same
     * index, bounded only by signerLevelColors.length. This array must therefore be at least as
     * long as that one, and both must be set before signing starts.
     */
    private String[] signerRankColors;
    private String[] signerLevelColors;
    /**
     * Board tag map taken from the "tags" entry of the settings that loadMembersInfo loads. While
     * it is null, canSign and isReadOnly both answer true (isReadOnly only after its social-board
     * check).
     */
    private Map<String, String> boardTags;
    private boolean hasBoardOwnerDelegate;
    private Board board;
    /**
     * Signature file being worked on. It is replaced by initSign, by removeSignature and by the
     * signDocument result in notifySignerRemoved, and cleared by cleanup. Checks such as
     * canOpenFile and findSigner return false or null while it is null.
     */
    SignatureFile signatureFile;
    /**
     * Marks a signature file whose removal loadBinderFile started, so that onSignatureFilesRemoved
     * does not report that removal as a deletion. Only a successful removal clears it.
     */
    private SignatureFile deletingSignatureFile;
    /**
     * Compared in setBinderFile against incoming file updates; it is cleared there after a match
     * and by cleanup.
     */
    private BinderFile pendingFile;
    /**
     * Completed at the end of startMySign. It is kept here because initSign may run before the
     * board is loaded; startMySign then returns early, and the callback waits for the later run
     * from onOnlineChanged or loadMembersInfo.
     */
    private ResultCallback<Void> initCallback;
    /**
     * Chosen through setSignerRequired and passed to signDocument when notifySignerRemoved creates
     * the signature file.
     */
    boolean signWithAnnotation;
    /**
     * The current user's own signature elements, in the order the page listings delivered them;
     * findSigner and findUser step through this order. Null until startMySign first runs.
     */
    private List<SignatureElement> signatureElements;
    /**
     * Maps each element in signatureElements to the page it was listed on, for findPageForSigner;
     * keys are matched by SignatureElement equality.
     */
    private Map<SignatureElement, Page> elementPages;
    /**
     * Per-role privileges from fetchPrivileges, chosen by getSignerList through the board's access
     * type. Null until fetchPrivileges completes.
     */
    private BoardPrivileges ownerPrivileges;
    private BoardPrivileges editorPrivileges;
    private BoardPrivileges viewerPrivileges;

    /**
     * Latest element list stored for getElements. An AtomicReference lets the listMembers callback
     * publish the list and the caller read it.
     */
    private AtomicReference<List<SvgTag>> elementsRef = new AtomicReference<>();
    /**
     * Original resource of the signature file whose public link fetchPublicViewUrl requested.
     * Event 112 with link type 2 emails it and then clears it.
     */
    private PageResource emailPublicResource = null;
    /**
     * Page whose public link requestPagePublicViewUrl obtained, kept for event 112 with link type
     * 1, which clears it once the email request ends.
     */
    private List<Page> emailPublicPages = null;
    /**
     * Replaced by the single file whose public link fetchPublicViewUrl obtained. Event 112 with
     * link type 3 emails these files and leaves the list as it is.
     */
    private List<BinderFile> selectedFiles = new ArrayList<>();

    /**
     * Scratch flags for canOpenFile in signature mode 4. They are reset at the start of each check
     * and written by the listMembers callbacks.
     */
    private boolean hasSignElements = false;
    private boolean allElementsSigned = false;
    /**
     * True while the submission from deleteBinderFile is in flight, and also set by
     * onSignatureFilesUpdated when the file was signed on another client. In mode 2,
     * onSignatureFilesUpdated uses it to treat an update as expected.
     */
    private boolean signing = false;
    /**
     * Gate for startMySign on non-anonymous boards. It is set by onOnlineChanged when the board is
     * up to date, or by loadMembersInfo while still false, and reset by cleanup.
     */
    private boolean binderLoaded = false;

    /**
     * Swaps in a fresh ChecklistInteractorImpl bound to the given flow and starts fetching. Its
     * listener copies the status of the captured flow, not of the delivered feeds, to the view
     * when binders load or are added; changes are ignored.
     */
    private void loadFlowDetails(BinderFlow flow) {
        if (binderInteractor != null) {
            // The previous flow subscription is released first, so only one flow interactor stays
            // registered at a time.
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        binderInteractor = new ChecklistInteractorImpl();
        binderInteractor.loadBinderDetails(flow, null, new BinderInteractor4.BinderFileEventListener() {

            @Override
            public void onBindersLoaded2(List<Feed> list) {
                if (view != null) {
                    view.setStatus(flow.getStatus());
                }
            }

            @Override
            public void onBindersAdded(List<Feed> list) {
                if (view != null) {
                    view.setStatus(flow.getStatus());
                }
            }

            @Override
            public void onBindersChanged(List<Feed> list) {

            }
        }, null, null);
        binderInteractor.fetchBinders(null);
    }

    @Override
    public String getSignerName() {
        String signatureImage = null;
        if (board.isAnonymousBoard()) {
            signatureImage = AnnotationManager.getInstance().getSignerName();
        } else if (SessionManager.getInstance().hasSignature()) {
            signatureImage = SessionManager.getInstance().getUrl();
            // Any URL containing "base64" is treated as inline image data rather than a remote
            // address.
            if (signatureImage.contains("base64")) {
                String fileName = BinderAppManager.getStorageDir() + "/" + "mysignature.png";
                signatureImage = fileName;
            }
            AnnotationManager.getInstance().setSignaturePath(signatureImage);
        }
        return signatureImage;
    }

    @Override
    public String getDisplayName() {
        return AnnotationManager.getInstance().getSignerDisplayName();
    }

    /**
     * Passes the error to the app-wide ErrorListener. The return value tells the caller whether
     * one was registered to take it.
     */
    @Override
    public boolean handleError(int errorCode, String message) {
        ErrorListener listener = BinderSettings.getAppState();
        if (listener != null) {
            listener.onError(errorCode, message);
            return true;
        }
        return false;
    }

    /**
     * Rebinds pageInteractor to the given page with a listener that ignores each event, so the
     * interactor only serves the requests its callers issue next.
     */
    private void registerPageElements(Page page) {
        if (pageInteractor != null) {
            pageInteractor.cleanup();
        }
        pageInteractor = new ElementsInteractorImpl();
        pageInteractor.registerListener(page, new BoardInteractor.BoardEventListener() {
            @Override
            public void onSyncStart() {

            }

            @Override
            public void onItemsAdded(List<CommentPosition> list) {

            }

            @Override
            public void onMembersAdded(List<SvgTag> list) {

            }

            @Override
            public void onItemsUpdated(List<CommentPosition> list) {

            }

            @Override
            public void onMembersChanged(List<SvgTag> list) {

            }

            @Override
            public void onItemsRemoved(List<CommentPosition> list) {

            }

            @Override
            public void onMembersRemoved(List<SvgTag> list) {

            }

            @Override
            public void onSyncComplete() {

            }

            @Override
            public void onLoadStart() {

            }
        });
    }

    /**
     * Produces a file name that does not clash with the board's signature file names and passes it
     * to callback.onCompleted. Without publicLinkInteractor, or when listing fails, the unchanged
     * name comes back through onCompleted, so callers never receive onError from here.
     */
    private void appendSignatureNames(String fileName, ResultCallback<String> callback) {
        if (publicLinkInteractor == null) {
            callback.onCompleted(fileName);
            return;
        }

        publicLinkInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> files) {
                // Collects the existing signature file names so EntityNames.createUniqueName can
                // check the new name against them.
                List<String> fileNames = new ArrayList<>(files.size());
                for (SignatureFile file : files) {
                    fileNames.add(file.getName());
                }
                callback.onCompleted(EntityNames.createUniqueName(fileName, fileNames));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onCompleted(fileName);
            }
        });
    }

    /**
     * Comments on the page at the point (a position comment: the viewer's pin).
     */
    @Override
    public void addSignatureField(final Page page, final int x, final int y, final String text, final String voicePath,
            final long duration, final List<String> mentionedIds) {
        // searchItems runs through pageInteractor, so it must be bound to this page first. The
        // created position comment is only logged.
        registerPageElements(page);

        pageInteractor.searchItems(x, y, text, voicePath, duration, mentionedIds, new ResultCallback<CommentPosition>() {
            @Override
            public void onCompleted(CommentPosition element) {
                Log.i(TAG, "onCompleted() called with: response = {}", element);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Binds the page interactor, then sends the comment with the pivot through reorderPages.
     * Casting the float pivot to int truncates toward zero, so 12.9 becomes 12. Both outcomes are
     * ignored.
     */
    @Override
    public void placeSignature(final Page page, final CommentPosition element, final float pivotX, final float pivotY) {
        registerPageElements(page);

        pageInteractor.reorderPages(element, (int) pivotX, (int) pivotY, null, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {

            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Handles event 124 by copying one file into the binder given as the payload target. Only
     * payloads whose action_module is 0 and whose entity unwraps to a BinderFileVO are acted on.
     * The copied file is built from the item id and object id alone.
     */
    private void onCopyFileEvent(ActionPayload payload) {
        final Bundle bundle = payload.getExtras();
        if (bundle == null || bundle.getInt("action_module") != 0) {
            return;
        }

        Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }

        BinderFile file = new BinderFile();
        BinderFileVO fileVO = (BinderFileVO) obj;
        file.setId(fileVO.getItemId());
        file.setObjectId(fileVO.getObjectId());

        // Reads the same extras bundle as above; a missing folder passes a null parent to
        // copyFiles.
        BinderFolderVO folderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        BinderFolder parent = (folderVO != null) ? folderVO.toBinderFolder() : null;
        final UserBinder binder = (UserBinder) payload.getTarget();

        // A feature flag decides whether the copy suppresses its feed event; the value is passed
        // to copyFiles unchanged.
        final boolean suppressFeedEvent = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        SignatureInteractor2 copyInteractor = new PublicLinkInteractorImpl();
        copyInteractor.init(board, null, null);
        final List<String> fileNameList = bundle.getStringArrayList("arg_file_list");
        // The name is checked against the names in "arg_file_list" through
        // EntityNames.createUniqueName before the copy is requested.
        final String name = EntityNames.createUniqueName(file.getName(), fileNameList);
        copyInteractor.copyFiles(
                Collections.singletonList(file),
                binder.getBoardId(),
                parent,
                Collections.singletonList(name),
                suppressFeedEvent,
                false,
                new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                if (view != null) {
                    view.showPageItem(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showSaveError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void addSigners(String displayName, List<String> userIds, BinderFile file) {
        if (signatureInteractor != null) {
            final BinderFile fileRef = file;

            signatureInteractor.sendSignatureRequest(displayName, userIds, new ResultCallback<TodoItem2>() {
                @Override
                public void onCompleted(TodoItem2 todoItem) {
                    if (todoItem != null) {
                        final EntityInteractor todoInteractor = new TodoInteractorImpl();
                        todoInteractor.registerListener(todoItem, null);

                        final List<EntityBase> files = new ArrayList<>();
                        files.add(fileRef);
                        todoInteractor.addBinders(files, new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "addTodoAttachments: success");
                                todoInteractor.cleanup();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, message);
                                todoInteractor.cleanup();
                            }
                        });
                    }
                    // Runs whether or not a to-do item came back, and without waiting for the
                    // attachment request.
                    if (view != null) {
                        view.showNoPermission();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showRenameError(errorCode, message);
                    }
                }
            });

        }
    }

    /**
     * Sends the name through a page-bound ElementsInteractorImpl, whose deleteBoard call carries
     * the new name. On success the view's pages are cleared; on failure the error is only logged.
     * A null page is rejected with a warning.
     */
    @Override
    public void rename(Page page, String name) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.deleteBoard(name, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rename(), success!");

                if (view != null) {
                    view.clearPages();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "rename(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Renames the file through a fresh PublicLinkInteractorImpl bound to the board, keeping the
     * extension by the rule below. For example, if getExtension gives "pdf", the new name "final"
     * becomes "final.pdf"; if it gives "001", the trailing digits drop it and the name stays
     * "final". Success clears the view's pages; failure is only logged.
     */
    @Override
    public void renameFile(BinderFile file, String name) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        // Keep the original extension unless it is missing or ends with digits
        String newName = !StringUtils.isEmpty(FileTypeUtils.getExtension(file.getName()))
                && !Pattern.compile("\\d+$").matcher(FileTypeUtils.getExtension(file.getName())).find() ? name + "." + FileTypeUtils.getExtension(file.getName())
                : name;
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(board, null, null);
        interactor.renameFile(file, newName, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "renameFile(), success!");
                if (view != null) {
                    view.clearPages();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Checks a password against the file's original resource. It puts the view into its
     * showSignature state, downloads the content path, then tries to open the PDF with the
     * password. A return of 0 from Open sends the file, path and password to showSigneeNotice, and
     * any other result goes to showSignee. A missing file or resource stops early; an empty path
     * or a download error only hides progress.
     */
    @Override
    public void moveBinderFile(BinderFile file, String password) {
        Log.i(TAG, "validatePassword");

        if (file == null) {
            Log.w(TAG, "validatePassword: no file object!");
            return;
        }

        PageResource rsc = file.getOriginalResource();
        Log.i(TAG, "validatePassword: rsc={}", rsc);
        if (rsc == null) {
            return;
        }

        if (view != null) {
            view.showSignature(file);
        }

        final String pass = password;
        final BinderFile f = file;
        rsc.requestContentPath(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String requestId, String path) {
                Log.i(TAG, "validatePassword: file path={}", path);
                if (view != null) {
                    view.hideProgress();
                }

                // check if the file is ok for this password
                if (!StringUtils.isEmpty(path)) {
                    Document document = new Document();
                    int r = document.Open(path, pass);
                    // Closed at once whatever Open returned, since the document is opened only to
                    // test the password.
                    document.Close();
                    Log.i(TAG, "validatePassword: result={}", r);

                    if (view != null) {
                        if (r == 0) {
                            view.showSigneeNotice(f, path, pass);
                        } else {
                            view.showSignee(f);
                        }
                    }
                }
            }

            @Override
            public void onIntChanged(String requestId, int errorCode, String errorString) {
                Log.e(TAG, "validatePassword: errorCode={}, errorMessage={}", errorCode, errorString);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onLongChanged(String requestId, long value1, long value2) {
            }
        });
    }

    /**
     * true asks the page-bound interactor to sync and, on success, hands the page and the
     * annotation text to showEntityWithName; errors go to showWarning. false calls leaveAll and
     * only logs the result.
     */
    @Override
    public void updatePageAnnotation(Page page, String annotations, boolean requestOrReleaseEditor) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }

        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);

        if (requestOrReleaseEditor) {
            interactor.syncBinders(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.showEntityWithName(page, annotations);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showWarning(errorCode, message);
                    }
                }
            });
        } else {
            interactor.leaveAll(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Reads a UTF-8 text file into one string. readLine strips line terminators and nothing
     * re-adds them, so the lines "a" and "b" come back as "ab". An empty path gives null, while an
     * IOException mid-read returns whatever was read so far, possibly the empty string.
     */
    private String readWebContent(String vectorPath) {
        if (StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }

        BufferedReader input = null;
        StringBuilder response = new StringBuilder();
        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    /**
     * Handles event 141 by showing the entity carried as the payload data.
     */
    private void onFolderDetailEvent(ActionPayload payload) {
        EntityBase entity = (EntityBase) payload.getData();
        if (view != null) {
            view.showFolderDetail(entity);
        }
    }

    /**
     * Handles event 126 by moving one file into the binder given as the payload target, with the
     * same action_module and BinderFileVO filtering as onCopyFileEvent. The mover is initialised
     * with the board interactor's current user rather than the board, targets the binder's inner
     * board, and takes names from EntityNames.getNames against "arg_file_list". Success shows the
     * binder's details; failure calls showBookmarks and logs.
     */
    private void onMoveFileEvent(ActionPayload payload) {
        Bundle bundle = payload.getExtras();
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("action_module") != 0) {
            return;
        }
        Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }
        BinderFile file = new BinderFile();
        BinderFileVO fileVO = (BinderFileVO) obj;
        file.setId(fileVO.getItemId());
        file.setObjectId(fileVO.getObjectId());

        List<BinderFile> files = new ArrayList<>();
        files.add(file);

        BinderFolderVO folderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        BinderFolder parent = (folderVO != null) ? folderVO.toBinderFolder() : null;
        final UserBinder binder = (UserBinder) payload.getTarget();

        SignatureInteractor2 moveInteractor = new PublicLinkInteractorImpl();
        moveInteractor.init(boardInteractor.getCurrentUser(), null, null);
        moveInteractor.moveFiles(files, binder.getInnerBoard(), parent,
                EntityNames.getNames(files, bundle.getStringArrayList("arg_file_list")), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.showPageDetails(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showBookmarks();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });

    }

    /**
     * True only when the file has at least one signee and each signee has at least one element.
     * For example, three signees with 2, 1 and 0 elements give false, because the loop stops at
     * the third. No file or no signees also gives false.
     */
    @Override
    public boolean hasPendingSignatures() {
        if (signatureFile != null) {
            List<SignatureSigner> signers = signatureFile.getSignees();
            if (signers != null && signers.size() > 0) {
                for (SignatureSigner signer : signers) {
                    if (signer.getElementsCount() <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the current user to sign signatureFile. On a non-anonymous board that is not loaded
     * yet, it returns without completing initCallback and is run again by onOnlineChanged or
     * loadMembersInfo. Otherwise it writes the signature images, then lists each page's elements
     * to colour the signers and record which elements belong to this user.
     */
    private void startMySign() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        if (!binderLoaded && !board.isAnonymousBoard()) {
            Log.w(TAG, "startMySign: the binder is not loaded!");
            return;
        }
        // A base64 session signature is written to mysignature.png, the path getSignerName returns
        // in the same case; an empty URL calls requestSession instead.
        if (SessionManager.getInstance().hasSignature()) {
            String signatureImage = SessionManager.getInstance().getUrl();
            if (TextUtils.isEmpty(signatureImage)) {
                requestSession();
            } else if (signatureImage.contains("base64")) {
                Bitmap bitmap = AppUtils.decodeBase64Bitmap(SessionManager.getInstance().getUrl());
                String fileName = BinderAppManager.getStorageDir() + "/" + "mysignature.png";
                AppUtils.saveBitmapToPath(bitmap, fileName);
            }
        }

        // The collections are cleared in place, so each run starts empty while keeping the same
        // collection objects.
        createSignatureImage();
        if (signatureElements == null) {
            signatureElements = new ArrayList<>();
        } else {
            signatureElements.clear();
        }
        if (elementPages == null) {
            elementPages = new HashMap<>();
        } else {
            elementPages.clear();
        }
        // One listMembers request per page; results arrive through separate callbacks, so
        // colouring and collection happen page by page.
        for (final Page page : signatureFile.getPages()) {
            BoardInteractor interactor = new ElementsInteractorImpl();
            interactor.registerListener(page, null);
            interactor.listMembers(new ResultCallback<List<SvgTag>>() {
                @Override
                public void onCompleted(List<SvgTag> list) {
                    SignatureSigner mySignee = signatureFile.getMySignee();
                    // Declared inside the callback, so colour assignment restarts at index 0 for
                    // each page: the first distinct signer listed on a page always gets colour 0.
                    List<User2> signees = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        SvgTag svgTag = list.get(i);
                        if (SignTypeUtils.isSignTag(svgTag.getSvgTagType())) {
                            SignatureElement element = svgTag.getRef();
                            if (element == null) {
                                Log.w(TAG, "startMySign: cannot convert to signature element!");
                                continue;
                            }
                            SignatureSigner signee = element.getSignee();
                            if (signee == null) {
                                Log.w(TAG, "startMySign: cannot get signee from element!");
                                continue;
                            }
                            User2 user = signee.getActor();
                            // Signers are told apart by User2 equality. Once the colour arrays run
                            // out (the index reaches signerLevelColors.length, for example a fifth
                            // signer with four colours), the signer is neither coloured nor
                            // tracked, so each of its later elements repeats this check.
                            if (!signees.contains(user)) {
                                int index = signees.size();
                                if (index < signerLevelColors.length) {
                                    user.setLevel(Color.parseColor(signerLevelColors[index]));
                                    user.setRank(Color.parseColor(signerRankColors[index]));
                                    user.setPictureLoaded(signee.isAnonymous());
                                    signees.add(user);
                                }
                            }

                            // Each signing element is registered in AnnotationManager with its
                            // signer, not only the elements belonging to this user.
                            AnnotationManager.getInstance().putSignee(element.getId(), user);

                            // Only elements whose signee id matches this user's signee are kept in
                            // signatureElements and elementPages; when the user has no signee of
                            // their own, nothing is kept.
                            if (mySignee == null || !StringUtils.equals(signee.getId(), mySignee.getId())) {
                                continue;
                            }
                            signatureElements.add(element);
                            elementPages.put(element, page);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }

        // Completed right after the page requests are issued, not when their results arrive, so
        // signatureElements and elementPages may still be filling when the callback runs.
        if (initCallback != null) {
            initCallback.onCompleted(null);
        }
    }

    /**
     * Fetches the board's contacts, passing false, and shows them; errors are ignored. It runs
     * after board load and after member additions, loads and removals.
     */
    public void loadMembers() {
        if (boardInteractor != null) {
            boardInteractor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (view != null) {
                        view.showMembers(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Starts creating a signature file. It resolves the BinderFile from a file or from a page's
     * file (other entities are ignored), requires an attached view and shows progress. It then
     * finds a unique name, after which SignatureNameForTextCallback continues with the given
     * signatureImagePath and the sign-now flag.
     */
    public void createSignFileForText(EntityBase entity, boolean doEsign, String signatureImagePath) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}" , entity, doEsign);

        final BinderFile file;
        if (entity instanceof BinderFile) {
            file = (BinderFile)entity;
        } else if (entity instanceof Page) {
            Page page = (Page) entity;
            file = page.getFile();
        } else {
            return;
        }

        if (view == null) {
            return;
        }
        view.showProgress();

        appendSignatureNames(file.getName(), new SignatureNameForTextCallback(this, file, signatureImagePath, doEsign));
    }

    /**
     * Same flow as createSignFileForText, but the unique name goes to
     * SignatureNameForEntityCallback together with the chosen signer user.
     */
    public void createSignFileForUser(EntityBase entity, boolean doEsign, User2 signUser) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}", entity, doEsign);

        final BinderFile file;
        if (entity instanceof BinderFile) {
            file = (BinderFile)entity;
        } else if (entity instanceof Page) {
            Page page = (Page) entity;
            file = page.getFile();
        } else {
            return;
        }

        if (view == null) {
            return;
        }
        view.showProgress();

        appendSignatureNames(file.getName(), new SignatureNameForEntityCallback(this, file, signUser, doEsign));
    }

    /**
     * Counts this user's signed elements; five elements with three signed give 3. Returns zero
     * when there is no signature file.
     */
    @Override
    public int getPageCount() {
        int count = 0;
        if (signatureFile != null) {
            SignatureSigner me = signatureFile.getMySignee();
            for (SignatureElement element : me.getElements()) {
                if (element.isSigned()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * The binder's signatures were cleared: nothing of this screen depends on them until the next
     * signature file update.
     */
    @Override
    public void onSignaturesCleared() {
    }

    @Override
    public void onCleared() {
        if (view != null) {
            view.onLoadFinish();
        }
    }

    /**
     * Returns the element before elementId in signatureElements order, wrapping round. With [A, B,
     * C]: null gives C; "B" gives A; "A" stops at once and falls back to C; an unknown id walks
     * the whole list and gives C. A null signatureFile or an empty list gives null. The list must
     * already exist, which startMySign ensures.
     */
    @Override
    public SignatureElement findSigner(String elementId) {
        if (signatureFile == null || signatureElements.size() == 0) {
            return null;
        }

        SignatureElement result = null;
        if (elementId == null) {
            result = signatureElements.get(signatureElements.size() - 1);
        } else {
            ListIterator<SignatureElement> iterator = signatureElements.listIterator();
            while (iterator.hasNext()) {
                SignatureElement element = iterator.next();
                if (element.getId().equals(elementId)) {
                    break;
                }

                // result trails one step behind the iterator, so when the match breaks the loop it
                // holds the element just before it.
                result = element;
            }

            if (result == null) {
                result = signatureElements.get(signatureElements.size() - 1);
            }
        }

        return result;
    }

    /**
     * Returns the next unsigned element after elementId, and the first element for a null id. The
     * walk runs backwards from the end, so the last unsigned element seen before reaching
     * elementId is the nearest one after it. With [A signed, B, C, D signed], "B" gives C.
     */
    @Override
    public SignatureElement findUser(String elementId) {
        if (signatureFile == null || signatureElements.size() == 0) {
            return null;
        }

        SignatureElement result = null;
        if (elementId == null) {
            result = signatureElements.get(0);
        } else {
            ListIterator<SignatureElement> iterator = signatureElements.listIterator(signatureElements.size());
            while (iterator.hasPrevious()) {
                SignatureElement element = iterator.previous();
                if (element.getId().equals(elementId)) {
                    break;
                }

                // Signed elements are passed over, so result ends as the unsigned element closest
                // after the target.
                if (!element.isSigned()) {
                    result = element;
                }
            }

            // When nothing unsigned follows the target, the method takes the first unsigned
            // element whose id does not end with elementId; with the list above, "D" gives B. If
            // every element is signed, it returns the first element.
            if (result == null) {
                for (SignatureElement item : signatureElements) {
                    if ((!item.isSigned()) && !(item.getId().endsWith(elementId))) {
                        result = item;
                        break;
                    }
                }
                if (result == null) {
                    result = signatureElements.get(0);
                }
            }
        }

        return result;
    }

    /**
     * Returns the page that startMySign listed the element on, or null for an element that was
     * never recorded. elementPages must already exist.
     */
    @Override
    public Page findPageForSigner(SignatureElement element) {
        Page page = null;
        if (elementPages.containsKey(element)) {
            page = elementPages.get(element);
        }
        return page;
    }

    /**
     * Looks up the flow behind the entity, shows its status and hands the flow to loadFlowDetails,
     * so later binder loads refresh the status. Errors are ignored.
     */
    @Override
    public void addSigner(EntityBase entity) {
        if (boardInteractor != null) {
            boardInteractor.fetchItemDetail(entity, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (view != null && flow != null) {
                        view.setStatus(flow.getStatus());
                    }
                    loadFlowDetails(flow);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Creates a signature file for the entity's file. After progress is shown,
     * appendSignatureNames yields a unique name and signDocument builds the file with the
     * signWithAnnotation choice. The result becomes signatureFile and is shown through
     * showSignatureFileUpdated; failure hides progress and calls onDrawingStarted. Entities that
     * are neither a file nor a page, or a missing view, stop early.
     */
    @Override
    public void notifySignerRemoved(EntityBase entity) {
        final BinderFile fileRef;
        if (entity instanceof BinderFile) {
            fileRef = (BinderFile)entity;
        } else if (entity instanceof Page) {
            Page page = (Page) entity;
            fileRef = page.getFile();
        } else {
            return;
        }

        if (view == null) {
            return;
        }
        view.showProgress();

        final ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onCompleted(String fileName) {
                boardInteractor.signDocument(fileRef, signWithAnnotation, fileName, new ResultCallback<SignatureFile>() {
                    @Override
                    public void onCompleted(SignatureFile response) {
                        Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
                        signatureFile = response;

                        if (view != null) {
                            view.hideProgress();

                            view.showSignatureFileUpdated(signatureFile);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}",
                                errorCode, message);

                        if (view != null) {
                            view.hideProgress();
                            view.onDrawingStarted();
                        }

                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}",
                        errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.onDrawingStarted();
                }
            }
        };
        appendSignatureNames(fileRef.getName(), callback);
    }

    /**
     * Stores the annotation choice that notifySignerRemoved later passes to signDocument, and
     * shows the view's empty state.
     */
    @Override
    public void setSignerRequired(EntityBase entity, boolean withFileAnnotation) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", entity, withFileAnnotation);

        signWithAnnotation = withFileAnnotation;
        if (view != null) {
            view.showEmptyState();
        }
    }

    /**
     * Renders the signer's name as black text on an image as wide as the screen and 540 px high,
     * and saves it as a PNG whose path goes to AnnotationManager. The text is the session user's
     * display name, or AnnotationManager's signature text when that name is empty or the board is
     * anonymous. Empty text means no image is made.
     */
    public void createSignatureImage() {
        String signature = SessionManager.getInstance().getCurrentUser().getDisplayName();
        String signatureText = (TextUtils.isEmpty(signature) || board.isAnonymousBoard()) ? AnnotationManager.getInstance().getSignatureText() : signature;
        if (!TextUtils.isEmpty(signatureText)) {
            int width = AppUtils.getScreenSize(BinderAppManager.getAppContext())[0];
            int height = 540;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            // Starts at 500 px, and the loop below steps down one at a time. On a 1080 px screen
            // the limit is 1060, so text measuring 1300 at 500 px shrinks to about 407 px.
            float textSize = 500;
            paint.setTextSize(textSize);
            float textLength = paint.measureText(signatureText);
            float margin = 10;
            float availWidth = width - margin * 2;
            // Shrink the text until it fits the bitmap width
            while (textLength > availWidth) {
                --textSize;
                paint.setTextSize(textSize);
                textLength = paint.measureText(signatureText);
            }

            paint.setTextSize(textSize);

            float x = 0;
            // Centres the text vertically. ascent is negative, so with ascent -400 and descent 100
            // the baseline is 270 + 150 = 420. x stays 0, so the margin only affects the fitting.
            float y = (height / 2.0F) - ((paint.ascent() + paint.descent()) / 2.0F);
            canvas.drawText(signatureText, x, y, paint);
            // A timestamp in the name gives each render its own file.
            String fileName = BinderAppManager.getStorageDir() + System.currentTimeMillis() + ".png";
            File file = new File(fileName);

            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The path is recorded only after writing finished without an IOException.
                AnnotationManager.getInstance().saveSignatureImagePath(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The bitmap is not needed once it is written, so its pixel memory is released at
            // once.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Calls SessionManager.removeStatus with a listener that only logs; startMySign uses it when
     * the session reports a signature but has an empty URL.
     */
    public void requestSession() {
        SessionManager.getInstance().removeStatus(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String requestId, String result) {

                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onIntChanged(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }

            @Override
            public void onLongChanged(String requestId, long time, long duration) {

            }
        });
    }

    /**
     * These callbacks need no action here; onProgress, onWarning and onError2 below only log.
     */
    @Override
    public void onStarted() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onProgress(int progress, String path) {
        Log.d(TAG, "onBinderUpToDateFailed==" + path);
    }

    @Override
    public void onWarning(int transferId, String message) {
        Log.d(TAG, "onBinderLoadFailed==" + message);
    }

    @Override
    public void onError2(int transferId, String message) {
        Log.d(TAG, "onBinderLoadError==" + message);
    }

    /**
     * Handles the board load result. Each call refetches privileges, re-subscribes to signature
     * files, reloads members and shows the items from fetchFolders. Only an up-to-date load marks
     * the board as loaded and, when a signature file is pending, runs startMySign, which initSign
     * may have left waiting.
     */
    @Override
    public void onOnlineChanged(final boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", upToDate);

        fetchPrivileges();

        if (publicLinkInteractor != null) {
            publicLinkInteractor.subscribeSignatureFiles(null);
        }
        if (boardInteractor != null) {
            loadMembers();

            boardInteractor.fetchFolders(new ResultCallback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> items) {
                    if (view != null) {
                        view.showItems(items);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        if (upToDate) {
            binderLoaded = true;
            if (signatureFile != null) {
                startMySign();
            }
        }
    }

    @Override
    public void onBinderFilesAdded(List<BinderFile> list) {

    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> list) {

    }

    @Override
    public void onPagesAdded(List<Page> pages) {

    }

    @Override
    public void onPagesUpdated(List<Page> pages) {

    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> list) {

    }

    @Override
    public void onPagesDeleted(List<Page> pages) {

    }

    @Override
    public void onMemberUpdated(Member member, long l) {

    }

    /**
     * Member changes reload the whole member list; additions call showProgress3 first.
     */
    @Override
    public void onItemsAdded(List<Member> list) {

        if (view != null) {
            view.showProgress3();
        }
        loadMembers();
    }

    @Override
    public void onItemsLoaded(List<Member> list) {
        loadMembers();
    }

    @Override
    public void onItemsRemoved(List<Member> list) {
        loadMembers();
    }

    @Override
    public void onFolderUpdated(BinderFolder folder) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    /**
     * Gets public view, picture and download URLs for a file. A SignatureFile goes through its
     * original resource, which is remembered for a later link-type-2 email, and no progress is
     * shown. Other files use a fresh interactor for the current user.
     */
    @Override
    public void fetchPublicViewUrl(final BinderFile file) {
        if (file instanceof SignatureFile) {
            PageResource resource = emailPublicResource = ((SignatureFile) file).getOriginalResource();
            boardInteractor.openBinder(resource, new PreviewCallback() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.showPublicViewUrl(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, message);
                }
            });
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(boardInteractor.getCurrentUser(), null, null);
        interactor.requestPublicViewUrl(file, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    // The list is replaced, not appended to, so a link-type-3 email covers only
                    // the last file whose link was fetched while a view was attached.
                    selectedFiles.clear();
                    selectedFiles.add(file);
                    view.showPublicViewUrl(file, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showPublicViewUrlError(errorCode, message);
                }
            }
        });
    }

    /**
     * Requests public URLs for a page. A page shared as a file is requested through its file,
     * otherwise the page itself, so exactly one of the two lists is non-null. Success remembers
     * the page for a link-type-1 email even when no view is attached.
     */
    @Override
    public void requestPagePublicViewUrl(final Page page) {
        if (view != null) {
            view.showProgress();
        }

        List<BinderFile> files;
        List<Page> pages;
        if (page.isSharedAsFile()) {
            files = Arrays.asList(page.getFile());
            pages = null;
        } else {
            pages = Arrays.asList(page);
            files = null;
        }

        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(board, null, null);
        interactor.requestPublicViewUrls(files, pages, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPagePublicViewUrl(page, viewUrl, pictureUrl, downloadUrl);
                }
                emailPublicPages = Arrays.asList(page);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showPagePublicViewUrlError(errorCode, message);
                }
            }
        });
    }

    /**
     * Submits this user's signatures. canOpenFile(null) excludes no element, so in the default
     * mode each of the user's elements must be signed or signed-cached; otherwise the view returns
     * to drawing. signing stays true while the request runs, so onSignatureFilesUpdated treats the
     * resulting update as this user's own.
     */
    @Override
    public void deleteBinderFile(BinderFile file) {
        Log.i(TAG, "onSignConfirm() called with: file = {}" , file);

        if (!canOpenFile(null)) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (view != null) {
                view.onDrawingStarted();
            }
            return;
        }

        signing = true;
        boardInteractor.updateMemberStatus(file, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                // Cleared on both outcomes, so later updates are no longer treated as this user's
                // submission.
                signing = false;
                if (view != null) {
                    view.dismissDialog();
                    view.showSignatureOnPage(signatureFile, false);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                signing = false;
                if (view != null) {
                    view.onDrawingStarted();
                }
            }
        });
    }

    /**
     * Finalises the current signature file. It shows progress and sends the file through
     * leaveBinder. On success it shows the file on the page with true as the second argument; on
     * failure it shows the message.
     */
    @Override
    public void hideProgress() {
        Log.i(TAG, "doneAssignField() called");

        if (view != null) {
            view.showProgress();
        }

        if (signatureFile != null) {
            boardInteractor.leaveBinder(signatureFile, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "finalizeSignatureFile - onCompleted() called with: response = {}", response);

                    if (view != null) {
                        view.hideProgress();
                        view.showSignatureOnPage(signatureFile, true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);

                    if (view != null) {
                        view.hideProgress();
                        view.showError(message);
                    }
                }
            });
        }
    }

    /**
     * Makes the file current and loads its pages. Both outcomes read signatureFile at callback
     * time rather than the argument, so a later call that replaced it decides which file is
     * reported deleted. Success shows the pages unless that file is deleted; failure shows the
     * message and, for a deleted file, the deleted notice.
     */
    @Override
    public void removeSignature(SignatureFile file) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", file);

        signatureFile = file;

        if (view != null) {
            view.showProgress();
        }

        signatureInteractor.retrieveSignatureFields(file, new ResultCallback<List<Page>>() {
            @Override
            public void onCompleted(List<Page> response) {
                Log.i(TAG, "subscribePages - onCompleted() called with: response = {}", response);

                if (view != null) {
                    view.hideProgress();
                    if (signatureFile != null && signatureFile.isDeleted()) {
                        view.showSignatureFileDeleted(signatureFile);
                    } else {
                        ArrayList<EntityBase> pages = new ArrayList<EntityBase>(response);
                        view.showFolderList(pages);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);

                if (view != null) {
                    view.hideProgress();
                    view.showError(message);

                    if (signatureFile != null && signatureFile.isDeleted()) {
                        view.showSignatureFileDeleted(signatureFile);
                    }
                }
            }
        });
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> files) {

    }

    /**
     * Reacts to signature file updates according to the signature mode. In mode 2, when the update
     * contains this file, the outcome depends on whether a submission is running or the status is
     * 20 or 40, as the next comments trace. Modes other than 1, 2 and 4 show the file as created.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {

        if (AnnotationManager.getInstance().getSignatureMode() == 2) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                if (signing || signatureFile.getStatus() == 20
                        || signatureFile.getStatus() == 40) {
                    // This branch counts the user's elements that AnnotationManager has cached as
                    // signed and sets loading when all of them are: 3 of 3 gives true, 2 of 3
                    // gives false.
                    int elementCount = signatureFile.getMySignee().getElementsCount();
                    int userSignedCount = 0;
                    for (SignatureElement signatureElement : signatureFile.getMySignee().getElements()) {
                        if (AnnotationManager.getInstance().getSignedCached(signatureElement.getId())) {
                            ++userSignedCount;
                        }
                    }
                    view.setLoading(elementCount <= userSignedCount);
                } else {
                    // Otherwise the update is logged as signed on another client, signing is set
                    // and the signed page is shown.
                    Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                    // Setting signing sends further mode-2 updates for this file to the counting
                    // branch above instead of showing the page again.
                    signing = true;
                    view.showSignatureOnPage(signatureFile, false);
                }
            }
        }

        if (AnnotationManager.getInstance().getSignatureMode() != 2
                && AnnotationManager.getInstance().getSignatureMode() != 4) {
            if (signatureFile != null && view != null && AnnotationManager.getInstance().getSignatureMode() != 1) {
                view.showSignatureFileCreated(signatureFile);
            }
        }
    }

    /**
     * In modes 2 and 3 only, reports this file as deleted when it appears in the removed list,
     * unless loadBinderFile is removing that same file.
     */
    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> files) {

        if (signatureFile == null) {
            return;
        }

        if ((AnnotationManager.getInstance().getSignatureMode() == 2
                || AnnotationManager.getInstance().getSignatureMode() == 3)
                && files != null && files.contains(signatureFile)
                && !signatureFile.equals(deletingSignatureFile) && view != null) {
            view.showSignatureFileDeleted(signatureFile);
        }
    }

    /**
     * Tells whether each required element is signed, treating signatureElementId as about to be
     * signed. Mode 1 only needs some active signee with an element. Mode 4 checks the elements on
     * the file's pages. Other modes check this user's elements: with E1 signed and E2 unsigned,
     * "E2" gives true and null gives false.
     */
    @Override
    public boolean canOpenFile(String signatureElementId) {
        if (signatureFile == null) {
            return false;
        }

        if (AnnotationManager.getInstance().getSignatureMode() == 1) {
            List<SignatureSigner> users = signatureFile.getActiveSignees();
            for (SignatureSigner user : users) {
                if (user.getElements().size() > 0) {
                    return true;
                }
            }

            return false;
        }
        if (AnnotationManager.getInstance().getSignatureMode() == 4) {
            // The flags are read right after the requests below are issued, so the answer reflects
            // only callbacks that have already run. If none has, hasSignElements is still false
            // and the result is false.
            hasSignElements = false;
            allElementsSigned = true;
            for (final Page page : signatureFile.getPages()) {
                BoardInteractor interactor = new ElementsInteractorImpl();
                interactor.registerListener(page, null);
                interactor.listMembers(new ResultCallback<List<SvgTag>>() {
                    @Override
                    public void onCompleted(List<SvgTag> list) {
                        for (SvgTag tag : list) {
                            if (!SignTypeUtils.isSignTag(tag.getSvgTagType())) {
                                continue;
                            }

                            // Set before the element check, so a sign tag without an element still
                            // counts as present.
                            hasSignElements = true;

                            SignatureElement element = tag.getRef();
                            if (element == null) {
                                Log.w(TAG, "canOpenFile: cannot convert to signature element!");
                                continue;
                            }
                            if (!element.getId().equals(signatureElementId)
                                    && !element.isSigned()) {
                                // One open element settles the answer; break ends only this page's
                                // loop, and the callbacks for other pages still run.
                                allElementsSigned = false;
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                    }
                });
            }
            if (!hasSignElements) {
                return false;
            }
            return allElementsSigned;
        }

        // In the remaining modes an element counts as done when it is signed on the server or in
        // the local cache; the element named by signatureElementId is skipped.
        SignatureSigner mySignature = signatureFile.getMySignee();
        List<SignatureElement> elements = mySignature.getElements();
        for (SignatureElement element : elements) {
            if (element.getId().equals(signatureElementId)) {
                continue;
            }
            if (element.isSigned() || element.isSignedCached()) {
                continue;
            }

            return false;
        }
        return true;
    }

    @Override
    public boolean hasOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Allowed unless the board tag "Allow_CopyMove_AnotherBinder" is present with a value other
     * than "1"; "0" gives false, while no tags or no such tag gives true.
     */
    @Override
    public boolean canSign() {
        if (boardTags == null || !boardTags.containsKey("Allow_CopyMove_AnotherBinder")
                || boardTags.get("Allow_CopyMove_AnotherBinder")
                .equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Social boards give false. Otherwise the "Show_Share" tag decides as in canSign: absent or
     * "1" gives true, and any other value gives false.
     */
    @Override
    public boolean isReadOnly() {

        if (ConversationUtils.hasSocialType(board)) {
            return false;
        }

        return boardTags == null || !boardTags.containsKey("Show_Share")
                || boardTags.get("Show_Share").equals("1");
    }

    /**
     * True when the page type is in PAGE_TYPE_WHITE_LIST, so 20 gives true and 70 gives false; a
     * null page gives false.
     */
    @Override
    public boolean isPageSelected(Page page) {
        if (page == null) {
            return false;
        }
        int pageType = page.getPageType();
        for (Integer type : PAGE_TYPE_WHITE_LIST) {
            if (pageType == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the fixed value 90 through the page-bound interactor's deleteItem call, and only logs
     * the outcome. unselectPage calls it for pages that carry neither elements nor position
     * comments.
     */
    @Override
    public void selectPage(Page page) {
        if(page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.deleteItem(90L, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rotate() success!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Only pages that FileUtils.canRotate accepts go further. A page with elements or position
     * comments goes to the view's showDeleteEntity instead, and a bare page is passed straight to
     * selectPage.
     */
    @Override
    public void unselectPage(Page page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        if (!FileUtils.canRotate(page)) {
            Log.w(TAG, "The page cannot be rotated!");
            return;
        }

        if (page.getElementsCount() > 0 || page.getPositionCommentsCount() > 0) {
            if (view != null) {
                view.showDeleteEntity(page);
            }
        } else {
            selectPage(page);
        }
    }

    /**
     * Picks privileges by the board's access type: 300 gives the owner set, 200 the editor set,
     * and anything else the viewer set. Returns null without a board or before fetchPrivileges has
     * filled the chosen set.
     */
    @Override
    public BoardPrivileges getSignerList() {
        if (board != null) {
            if (board.getAccessType() == 300) {
                return ownerPrivileges;
            } else if (board.getAccessType() == 200) {
                return editorPrivileges;
            } else {
                return viewerPrivileges;
            }
        }

        return null;
    }

    /**
     * Loads the three role privilege sets from board settings; keys missing from the map leave
     * earlier values in place. On error, fixed fallback sets are assigned, so all three sets are
     * filled after a failed fetch. Both outcomes call the view's onLoadStart.
     */
    public void fetchPrivileges() {
        if (boardInteractor != null) {
            boardInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> list) {
                    if (list.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (BoardPrivileges) list.get("board_owner_privileges");
                    }
                    if (list.containsKey("board_editor_privileges")) {
                        editorPrivileges = (BoardPrivileges) list.get("board_editor_privileges");
                    }
                    if (list.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (BoardPrivileges) list.get("board_viewer_privileges");
                    }
                    if(view != null) {
                        view.onLoadStart();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    ownerPrivileges = new BoardPrivileges(16380L);
                    editorPrivileges = new BoardPrivileges(16364L);
                    viewerPrivileges = new BoardPrivileges(12288L);
                    if (view != null) {
                        view.onLoadStart();
                    }
                }
            });
        }
    }

    /**
     * Downloads the page's vector content, reads it as text and passes it to showRename with the
     * page. Pages without an original resource name are skipped, as are pages whose name ends with
     * ".eml" or ".html"; the check is case-sensitive, so "A.HTML" passes. The file is read only
     * when a view is attached.
     */
    @Override
    public void addPage(Page page) {
        if (page == null) {
            return;
        }

        String pageName = page.getOriginalResourceName();
        if (pageName == null || pageName.endsWith(".eml") || pageName.endsWith(".html")) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        final Page myPage = page;
        page.uploadVector(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String requestId, String vectorPath) {
                Log.i(TAG, "downloadVectorPath(), result={}", vectorPath);

                if (view != null) {
                    view.hideProgress();
                    String note = readWebContent(vectorPath);
                    view.showRename(myPage, note);
                }
            }

            @Override
            public void onIntChanged(String requestId, int errorCode, String errorString) {
                Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorString);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onLongChanged(String requestId, long value1, long value2) {
            }
        });
    }

    /**
     * Asks the board interactor to remove the current signature file, and only logs the outcome.
     * It does not set deletingSignatureFile as loadBinderFile does, so in modes 2 and 3
     * onSignatureFilesRemoved may report this removal as a deletion.
     */
    @Override
    public void clearSelection() {
        if (signatureFile != null) {
            boardInteractor.removeMember(signatureFile, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteSignatureFile() - onCompleted() called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * When this file's signee actor is the current user, each of that signee's elements goes
     * through revokePermission on one interactor bound to the first page; errors are logged.
     */
    @Override
    public void refreshView() {
        Log.i(TAG, "resetSignedElements() called");

        SignatureFile file = signatureFile;
        if (file != null) {
            final SignatureSigner signer = file.getMySignee();
            if (signer != null && signer.getActor().isMyself()) {
                final BoardInteractor interactor = new ElementsInteractorImpl();
                Page page = signatureFile.getFirstPage();
                interactor.registerListener(page, null);

                for (SignatureElement element : signer.getElements()) {
                    interactor.revokePermission(element, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {

                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError() called with: errorCode = {}, message = {}",
                                    errorCode, message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Passes the flag to setSignatureEnabled; results are only logged.
     */
    @Override
    public void setLocked(boolean localMode) {
        signatureInteractor.setSignatureEnabled(localMode, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "setLocalMode(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Sets the flow's notification flag. After fetching the flow, it binds a temporary
     * ChecklistInteractorImpl to it with no listeners and calls setNotifications. Nothing reaches
     * the view, and a null entity or board interactor does nothing.
     */
    @Override
    public void setSignerCompleted(final EntityBase entity, final boolean activated) {
        Log.i(TAG, "setBookmark: page={}, activated={}", entity, activated);
        if (boardInteractor != null && entity != null) {
            boardInteractor.fetchItemDetail(entity, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(final BinderFlow flow) {
                    Log.i(TAG, "setBookmark: completed");

                    final BinderInteractor4 interactor = new ChecklistInteractorImpl();
                    interactor.loadBinderDetails(flow, null, null, null, null);
                    interactor.setNotifications(activated, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "setBookmarked: completed");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "setBookmarked: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setBookmark: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Fetches the flow and shows whether it is bookmarked; a null flow shows it as not bookmarked,
     * and errors are only logged.
     */
    @Override
    public void checkBookmarkFlag(EntityBase entity) {
        Log.i(TAG, "checkBookmarkFlag: page={}", entity);
        if (boardInteractor != null && entity != null) {
            boardInteractor.fetchItemDetail(entity, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    Log.i(TAG, "checkBookmarkFlag: completed");

                    if (view != null) {
                        boolean activated = (flow != null) ? flow.isBookmarked() : false;
                        view.setBookmarkActivated(activated);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "checkBookmarkFlag: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * A CommentPosition with an empty id is not fetched: an empty BinderFlow is shown at once.
     * Other entities are fetched and shown when a flow comes back; errors are ignored.
     */
    @Override
    public void openFlowDetails(EntityBase entity, final Bundle args, final boolean editMode) {
        if (boardInteractor != null) {
            if (entity instanceof CommentPosition && TextUtils.isEmpty(entity.getId())) {
                if (view != null) {
                    view.showFlowDetails(new BinderFlow(), args, editMode);
                }
                return;
            }
            boardInteractor.fetchItemDetail(entity, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (view != null && flow != null) {
                        view.showFlowDetails(flow, args, editMode);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Loads the owner-delegate flag and the board tags from settings. Without waiting for that
     * request, a call made while binderLoaded is false sets it and runs startMySign if a signature
     * file is waiting, the same gate onOnlineChanged opens.
     */
    @Override
    public void loadMembersInfo() {
        if (boardInteractor != null) {
            boardInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> response) {
                    if (response.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) response.get("has_board_owner_delegate");
                    }
                    if (response.containsKey("tags")) {
                        // The settings map is expected to hold a String-to-String map under
                        // "tags"; the cast is unchecked.
                        Map<String, String> tags = (Map<String, String>) response.get("tags");
                        boardTags = tags;
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                startMySign();
            }
        }
    }

    /**
     * Lists the page's elements, then returns elementsRef straight after issuing the request. If
     * listMembers delivers its result synchronously, this is the fresh list; otherwise it is
     * whatever an earlier call stored, or null.
     */
    @Override
    public List<SvgTag> getElements(Page page) {
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> list) {
                elementsRef.set(list);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elementsRef.get();
    }

    /**
     * True exactly when ConversationUtils.isRelationBlocked holds for the board.
     */
    @Override
    public boolean isLoading() {
        if (ConversationUtils.isRelationBlocked(board)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSignatureValid(String publicKey, String parameterName1, String parameterName2) {
        return false;
    }

    /**
     * Needs initialize to have run, since it uses board and boardInteractor. It registers for
     * board state and fetches the profile for boardId; anonymous boards also subscribe to
     * signature files right away.
     */
    @Override
    public void attachView(PageView view) {
        this.view = view;

        boardInteractor.registerStateListener(this);
        boardInteractor.fetchUserProfile(boardId, null);
        if (board.isAnonymousBoard()) {
            if (publicLinkInteractor != null) {
                publicLinkInteractor.subscribeSignatureFiles(null);
            }
        }
    }

    /**
     * Releases only the page interactor and the view; the other interactors live until cleanup,
     * and callbacks still in flight see a null view.
     */
    @Override
    public void detachView() {
        if (pageInteractor != null) {
            pageInteractor.cleanup();
            pageInteractor = null;
        }

        view = null;
    }

    /**
     * Stores the colour arrays that startMySign assigns to signers; signerRankColors states the
     * length rule.
     */
    @Override
    public void setSignerFields(String[] levelColors, String[] rankColors) {
        signerLevelColors = levelColors;
        signerRankColors = rankColors;
    }

    /**
     * Colours each active signer by position, cycling through the given arrays: with three level
     * colours, signer 4 uses index 4 % 3 = 1. Both arrays must be non-empty, because modulo by a
     * zero length throws ArithmeticException. It also sets initials and the anonymity flag and
     * registers the signer under each of its element ids. A signer without an actor gets none of
     * these.
     */
    @Override
    public void applySignatureFields(SignatureFile file, String[] levelColors, String[] rankColors) {
        if (file == null) {
            return;
        }
        List<SignatureSigner> signers = file.getActiveSignees();
        if (signers == null || signers.size() <= 0) {
            return;
        }
        for (int i = 0 ; i < signers.size(); ++i) {
            int levelIndex = i % levelColors.length;
            int rankIndex = i % rankColors.length;
            User2 user = signers.get(i).getActor();
            if (user != null) {
                user.setLevel(Color.parseColor(levelColors[levelIndex]));
                user.setRank(Color.parseColor(rankColors[rankIndex]));
                user.setJobTitle(ContactNameUtils.getInitials(user));
                user.setPictureLoaded(signers.get(i).isAnonymous());
            }
            List<SignatureElement> elements = signers.get(i).getElements();
            if (elements == null || elements.size() <= 0) {
                continue;
            }

            for (SignatureElement element : elements) {
                if (user != null) {
                    AnnotationManager.getInstance().putSignee(element.getId(), user);
                }
            }
        }
    }

    /**
     * Deletes the file. A SignatureFile is removed through the board interactor while marked in
     * deletingSignatureFile, which only success clears; any other file goes to deleteFiles on a
     * fresh interactor. Only the signature branch updates the view.
     */
    @Override
    public void loadBinderFile(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (file instanceof SignatureFile) {
            deletingSignatureFile = (SignatureFile)file;
            boardInteractor.removeMember(file, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    deletingSignatureFile = null;
                    if (view != null) {
                        view.onLoadFinish();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
            interactor.init(board, null, null);
            List<BinderFile> files = Arrays.asList(file);
            interactor.deleteFiles(files, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.e(TAG, "deleteFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Builds a share link for a resource from the domain URL, "/board/", the board object id,
     * serverPath and the tail of the download URL from its last "&t=". For example, a download URL
     * ending "&a=1&t=xyz" contributes "&t=xyz". The download URL must contain "&t=", since
     * lastIndexOf otherwise gives -1 and substring throws. On error the resource's own URL is
     * shown if it has one, otherwise the failure.
     */
    @Override
    public void sendSignRequest(final String serverPath, PageResource rsc, EntityBase file) {
        if (rsc == null) {
            return;
        }

        final String rscName = rsc.getFileNameWithExtension();
        if (boardInteractor != null) {
            if (view != null) {
                view.showProgress();
            }

            // The entity is used only when it is a SignatureFile; otherwise the resource's own
            // file is shown with the link.
            final BinderFile fileRef = (file != null && file instanceof SignatureFile) ? (SignatureFile)file : rsc.getResourceFile();
            boardInteractor.openBinder(rsc, new PreviewCallback() {
                @Override
                public void onSuccess(String viewUrl, String selectUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, selectUrl, downloadUrl);
                    int index = downloadUrl.lastIndexOf("&t=");
                    String toString = BinderAppManager.getInstance().getDomainUrl() + "/board/" +
                            board.getObjectId() + serverPath +
                            downloadUrl.substring(index, downloadUrl.length());
                    if (view != null) {
                        view.showSignatureName(toString, rscName, fileRef);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        String rscUrl = rsc.getUrl();
                        if (TextUtils.isEmpty(rscUrl)) {
                            view.showFailure(errorCode, message);
                        } else {
                            view.showSignatureName(rscUrl, rscName, fileRef);
                        }
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Builds a share link for pages, named after the first page: its file name, or its sequence
     * number when that is empty. Type 70 appends ".mp4" and type 20 appends ".html", and without
     * pdf everything from the first dot is replaced by ".pdf". So "q3.report.docx" becomes
     * "q3.pdf", and sequence 7 of type 20 with pdf true gives "7.html". The link itself is built
     * as in sendSignRequest.
     */
    @Override
    public void notifyUsers(final String serverPath, List<Page> pages, boolean pdf) {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        Page page = pages.get(0);
        BinderFile file = page.getFile();
        String name = null;
        if (file != null) {
            name = file.getName();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(page.getSequence());
        }

        if (page.getPageType() == 70) {
            name += ".mp4";
        }
        if (page.getPageType() == 20) {
            name += ".html";
        }
        if (!pdf) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name += ".pdf";
        }

        if (view != null) {
            view.showProgress();
        }

        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(boardInteractor.getCurrentUser(), null, null);
        final String downloadName = name;
        interactor.requestPublicViewUrls(
                null,
                pages,
                new PreviewCallback() {
                    @Override
                    public void onSuccess(String viewUrl, String selectUrl, String downloadUrl) {
                        Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, selectUrl, downloadUrl);
                        int index = downloadUrl.lastIndexOf("&t=");
                        String toString = BinderAppManager.getInstance().getDomainUrl() + "/board/" + board.getObjectId()
                                + serverPath
                                + downloadUrl.substring(index, downloadUrl.length());
                        if (view != null) {
                            view.hideProgress();
                            view.showSignatureName(toString, downloadName, file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.showFailure(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Requires a page with a file, then sends the signature request for that file to the given
     * users through addSigners.
     */
    @Override
    public void shareToUsers(String displayName, List<String> userIds, Page page) {
        Log.i(TAG, "createTodo: title={}, page={}", displayName, page);
        if (page == null) {
            return;
        }

        BinderFile file = page.getFile();
        Log.i(TAG, "createTodo: file={}", file);
        if (file == null) {
            return;
        }

        addSigners(displayName, userIds, file);
    }

    /**
     * Sends the note through the page-bound interactor's setNotification with true; a null page or
     * an empty note is rejected.
     */
    @Override
    public void updatePageText(Page page, String note) {
        if (page == null || StringUtils.isEmpty(note)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }

        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.setNotification(note, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Makes the file current and starts signing. If the board is not loaded yet, startMySign
     * returns early and the callback completes on the later run.
     */
    @Override
    public void initSign(SignatureFile file, ResultCallback<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", file);
        signatureFile = file;
        initCallback = callback;
        startMySign();
    }

    @Override
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Sends the reason with the file through renameMember; success ends loading in the view. Error
     * 400 with exactly "item object not found" is shown as a deleted file with a null argument,
     * and any other error returns the view to drawing.
     */
    @Override
    public void saveSignature(SignatureFile file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);

        if (view != null) {
            view.showProgress();
        }

        boardInteractor.renameMember(file, reason, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);

                if (view != null) {
                    view.hideProgress();
                    view.onLoadFinish();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }

                if (view != null) {
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showSignatureFileDeleted(null);
                    } else {
                        view.onDrawingStarted();
                    }
                }
            }
        });
    }

    /**
     * Reports this user's view time through an interactor bound to the file's first page. It needs
     * signatureFile to be set, and outcomes are only logged.
     */
    @Override
    public void submitSigneeViewTime() {
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(signatureFile.getFirstPage(), null);
        interactor.updateViewTime(signatureFile.getMySignee(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "sumbitSigneeViewTime success");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "sumbitSigneeViewTime failed");
            }
        });
    }

    /**
     * Releases the four shared interactors, resets the signature file, the callback, the load gate
     * and the remembered share targets, and unregisters from EventBus. It must run before any new
     * initialize, since EventBus throws when the same subscriber registers twice. view and
     * pageInteractor are left to detachView.
     */
    @Override
    public void cleanup() {
        if (signatureInteractor != null) {
            signatureInteractor.cleanup();
            signatureInteractor = null;
        }
        if (boardInteractor != null) {
            boardInteractor.cleanup();
            boardInteractor = null;
        }
        if (publicLinkInteractor != null) {
            publicLinkInteractor.cleanup();
            publicLinkInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        pendingFile = null;
        signatureFile = null;
        initCallback = null;
        binderLoaded = false;
        emailPublicResource = null;
        emailPublicPages = null;

        elementsRef.set(null);

        EventBus.getDefault().unregister(this);
    }

    /**
     * True when isOrgPublicBoard holds for the board's user board.
     */
    @Override
    public boolean isSignReady() {
        return board.getUserBoard().isOrgPublicBoard();
    }

    /**
     * True only for a Page on a board whose relation is blocked and that has no social type, and
     * then only when FileUtils.canSignPage accepts the page.
     */
    @Override
    public boolean isSignerComplete(EntityBase file) {
        if (!ConversationUtils.isRelationBlocked(board)) {
            return false;
        }

        if (ConversationUtils.hasSocialType(board)) {
            return false;
        }

        if (file instanceof Page) {
            return FileUtils.canSignPage((Page)file);
        } else {
            return false;
        }
    }

    /**
     * True when any page of the given page's file has elements; other entities give false. The
     * page's file must be set.
     */
    @Override
    public boolean isSignerPending(EntityBase file) {
        if (file instanceof Page) {
            Page page = (Page) file;
            BinderFile signingFile = page.getFile();
            for (Page item : signingFile.getPages()) {
                if (item.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reacts only to an update of pendingFile: status 80 shows the signee screen, and pendingFile
     * is cleared after the match whatever the status.
     */
    @Override
    public void setBinderFile(BinderFile file) {
        if (view != null && pendingFile != null && pendingFile.equals(file)) {
            if (file.getStatus() == 80) {
                view.showSignee(file);
            }
            pendingFile = null;
        }
    }

    /**
     * Builds a bundle for view.restoreState with action id 1100, the same number onSubscribeEvent
     * handles by passing selected files to showSignees. The bundle also carries the binder, its
     * id, the uploading_select flag and the page type whitelist.
     */
    @Override
    public void clearSigners() {
        if (view != null) {
            Bundle bundle = new Bundle();

            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(board.getUserBoard());

            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            bundle.putString("binder_id", board.getUserBoard().getBoardId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList
                    (PAGE_TYPE_WHITE_LIST)));

            view.restoreState(bundle);
        }
    }

    /**
     * Binds the controller to a board and creates the shared interactors; it must run before
     * attachView. The signature interactor and the public link interactor get this controller as
     * their listener here, while the board interactor's state listener is added only in
     * attachView. Registering with EventBus enables onSubscribeEvent.
     */
    @Override
    public void initialize(Board board) {
        this.board = board;

        signatureInteractor = new DocumentPageInteractor();
        signatureInteractor.signDocument(board, this);

        boardInteractor = new FileInteractor2();

        publicLinkInteractor = new PublicLinkInteractorImpl();
        publicLinkInteractor.init(board, null, this);

        boardId = board.getObjectId();
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus entry point that dispatches on the payload type; greenrobot's default thread mode
     * delivers events on the posting thread. Types without a case are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(final ActionPayload event) {
        switch (event.getType()) {
            case 126:
                onMoveFileEvent(event);
                break;
            case 124:
                onCopyFileEvent(event);
                break;
            case 141:
                onFolderDetailEvent(event);
                break;
            // Type 163 means a signer was picked. With no signature file yet, one is created for
            // the current page item without signing at once; otherwise the signer is added through
            // an interactor bound to the file's first page.
            case 163: {
                User2 signee = (User2)event.getTarget();
                AnnotationManager.getInstance().setSignee(signee);
                if (view != null) {
                    if (signatureFile == null) {
                        createSignFileForUser(view.getCurrentPageItem(), false, signee);
                    } else {
                        view.showProgress();

                        BoardInteractor interactor = new ElementsInteractorImpl();
                        interactor.registerListener(signatureFile.getFirstPage(), null);
                        interactor.createBinder(signee, new ResultCallback<SignatureSigner>() {
                            @Override
                            public void onCompleted(SignatureSigner response) {
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);

                                if (view != null) {
                                    view.hideProgress();
                                    view.clearSelectionBox();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);

                                if (view != null) {
                                    view.hideProgress();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }

                break;
            }
            // Type 182 works like 163, but the target is a string: it goes to
            // createSignFileForText when no file exists, and otherwise the resolved signer's actor
            // becomes AnnotationManager's signee.
            case 182: {
                String signatureImage = (String)event.getTarget();
                AnnotationManager.getInstance().setSigneeId(signatureImage);

                if (view != null) {
                    if (signatureFile == null) {
                        createSignFileForText(view.getCurrentPageItem(), false, signatureImage);
                    } else {
                        view.showProgress();

                        BoardInteractor interactor = new ElementsInteractorImpl();
                        interactor.registerListener(signatureFile.getFirstPage(), null);
                        interactor.getBinder(signatureImage, new ResultCallback<SignatureSigner>() {
                            @Override
                            public void onCompleted(SignatureSigner response) {
                                AnnotationManager.getInstance().setSignee(response.getActor());
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);

                                if (view != null) {
                                    view.hideProgress();
                                    view.clearSelectionBox();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);

                                if (view != null) {
                                    view.hideProgress();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }
                break;
            }
            case 168:
                if (view != null) {
                    view.refreshCurrentPage();
                }
                break;
            case 169: {
                Page page = (Page) event.getTarget();
                if (view != null) {
                    view.showEntity(page);
                }
                break;
            }
            // Type 1100 returns the selected items as FileItems; each is cast to BinderFile and
            // the list is shown with showSignees. An empty selection is only logged.
            case 1100: {
                List<FileItem> items = (List<FileItem>) event.getTarget();
                int selectCount = items.size();
                if (selectCount == 0) {
                    Log.w(TAG, "Unexpected file number({}) selected for clip!", selectCount);
                } else if (view != null) {
                    List<BinderFile> files = new ArrayList<>();
                    for (FileItem item : items) {
                        files.add((BinderFile) item.getFile());
                    }
                    view.showSignees(files);
                } else {
                    Log.w(TAG, "file selected for clip, but no view exists!");
                }
                break;
            }
            // Type 112 emails a remembered public link to the chosen contacts; null contacts give
            // an empty address list. Link type 2 uses the resource from fetchPublicViewUrl and
            // type 1 the pages from requestPagePublicViewUrl, each cleared once the request ends.
            // Type 3 uses selectedFiles, which stays as it is.
            case 112: {
                int linkType = event.getExtras().getInt("email_public_link_type");

                List<ContactInfo> contacts = (List<ContactInfo>)event.getTarget();
                List<String> emails = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo info : contacts) {
                        emails.add(info.getEmail());
                    }
                }

                if (linkType == 2 && emailPublicResource != null) {
                    BoardInteractor3 interactor = new FileInteractor2();
                    // A fresh FileInteractor2 with a null state listener sends the share; only the
                    // callback of the share request is used.
                    interactor.registerStateListener(null);
                    interactor.shareBinderItem(emailPublicResource, emails, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            emailPublicResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            emailPublicResource = null;
                        }
                    });
                } else if (linkType == 1 && emailPublicPages != null) {
                    SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
                    interactor.init(board, null, null);
                    interactor.emailPublicViewUrl(null,
                            null,
                            emailPublicPages, emails, null, new ResultCallback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    emailPublicPages = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                    emailPublicPages = null;
                                }
                            });
                }

                if (linkType == 3) {
                    SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
                    interactor.init(board, null, null);
                    interactor.emailPublicViewUrl(null,
                            selectedFiles,
                            null, emails, null, new ResultCallback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                }
                            });
                }

                break;
            }
        }
    }
}
