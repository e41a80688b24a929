/*
 * Creates an SR binder from a title and a description, then uploads the picked attachments into it
 * and reports progress and errors back to an SRStatusView. applyFilter fetches the organisation's
 * channels and creates the binder in the first one. When there are attachments, it also registers
 * as a state listener and fetches the binder's details. The first onOnlineChanged call then builds
 * the file import and sub-file interactors for the binder's board, and processAttachments uploads
 * each file under a name checked against the folder's existing files. A shared pendingUploads
 * counter ends the progress once every upload has finished, failed or been skipped.
 */
package com.belrazo.mepsdk.attach;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.SrChannelInteractor;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.List;

public class CreateSrPresenter implements SRFilterPresenter,
        BoardInteractor3.StateListener,
        OnChatContentFilteredListener {

    public static final String TAG = "CreateSrPresenter";
    private SRStatusView view;

    private SrChannelInteractor binderInteractor;

    /**
     * Declared as BoardInteractor3 but built as FileInteractor2 in initialize; it loads the new
     * binder and reports state through this presenter's StateListener methods.
     */
    private BoardInteractor3 chatInteractor;

    /**
     * Both stay null until the first onOnlineChanged; while subFilesInteractor is null, every
     * upload is skipped without sending.
     */
    private ChatInteractor fileImportInteractor;
    private SignatureInteractor2 subFilesInteractor;

    /**
     * The same list object that the fragment's adapter holds; applyFilter stores it and it is read
     * again when the uploads start.
     */
    private List<FileInfo> attachments;

    private UserBinder binder;

    /**
     * Counts uploads still in flight. It is set to the attachment count in processAttachments and
     * decremented once for each finished, failed or skipped upload, and progress ends at zero or
     * below.
     */
    private int pendingUploads = 0;

    @Override
    public void initialize(Void parameters) {
        binderInteractor = new SrChannelInteractor();
        chatInteractor = new FileInteractor2();
    }

    @Override
    public void attachView(SRStatusView view) {
        this.view = view;
    }

    @Override
    public void detachView() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void applyFilter(String title, String desc, List<FileInfo> attachments) {
        // The list is kept until the binder comes online, since the uploads start from
        // onOnlineChanged, not here.
        this.attachments = attachments;

        if (view != null) {
            view.showProgress();
        }

        //Fetch the Channel
        binderInteractor.retrieveChannels(SessionManager.getInstance().getOrgId(), new ResultCallback<List<BinderItem>>() {
            @Override
            public void onCompleted(List<BinderItem> binderItems) {
                if (binderItems != null && binderItems.size() > 0) {
                    // Only the first channel is used: its sequence is passed to
                    // createBinderWithOptions along with the title, the description and the fixed
                    // flags false and true.
                    InteractorFactory.getInstance().makeUserBindersInteractor().createBinderWithOptions(title, desc, binderItems.get(0).getSequence(), false, true, new ResultCallback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            // With no binder or no attachments there is nothing to upload, so
                            // progress ends here; in the fragment this closes the screen.
                            if (userBinder == null || CreateSrPresenter.this.attachments == null || CreateSrPresenter.this.attachments.size() == 0) {
                                if (view != null) {
                                    view.hideProgress();
                                }

                                return;
                            }

                            binder = userBinder;
                            // The listener is registered before the fetch so that the resulting
                            // onOnlineChanged call is not missed; the uploads continue from there.
                            chatInteractor.registerStateListener(CreateSrPresenter.this);
                            chatInteractor.fetchBinderDetails(userBinder, null);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                } else if (view != null) {
                    // An empty channel list ends progress without an error message.
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    // Progress is ended first, and the error dialog is shown after it.
                    view.hideProgress();
                    view.showError4(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Null or empty input returns before pendingUploads is touched, and going over FileUtils2's
     * size limit also calls the view's showLoading. All attachments are then started at once with
     * the counter set to the list size: with 3 files it becomes 3, and the third completion,
     * failure or skip brings it to 0 and ends progress.
     */
    private void processAttachments(BinderFolder folder, List<FileInfo> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        if (FileUtils2.isOverSizeLimit(attachments)) {
            if (view != null) {
                view.showLoading();
            }
        }

        pendingUploads = attachments.size();
        for (FileInfo attachment : attachments) {
            uploadAttachment(folder, attachment, null);
        }
    }

    /**
     * Each upload first resolves a target name in the folder. It then sends a Uri-backed file with
     * sendAttachment or a path-backed file with prepareMessage, and a Uri takes precedence when
     * both are set. A missing name or a missing interactor counts as a skipped upload.
     */
    private void uploadAttachment(BinderFolder folder, FileInfo fileInfo, ResultCallback<BinderFile> callback) {
        resolveResourcePath(folder, fileInfo.getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String path) {
                if (TextUtils.isEmpty(path)) {
                    onUploadSkipped();
                    return;
                }

                if (fileImportInteractor == null) {
                    onUploadSkipped();
                    return;
                }

                ResultCallback<BinderFile> f = new ResultCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        // Decrementing before the check means whichever upload finishes last
                        // triggers hideLoading and then hideProgress; the <= 0 test still ends
                        // progress if the counter goes below zero.
                        pendingUploads--;

                        if (pendingUploads <= 0) {
                            if (view != null) {
                                view.hideLoading();
                                view.hideProgress();
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(binderFile);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        // A failed send also counts toward the total, and its error is shown even
                        // while other uploads are still running.
                        pendingUploads--;

                        if (pendingUploads <= 0) {
                            if (view != null) {
                                view.hideLoading();
                                view.hideProgress();
                            }
                        }

                        if (view != null) {
                            view.showError4(errorCode, errorMessage);
                        }

                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                };

                if (fileInfo.getUri() != null) {
                    fileImportInteractor.sendAttachment(folder, fileInfo.getUri(), path, false, null, f);
                } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                    fileImportInteractor.prepareMessage(folder, fileInfo.getPath(), path, false, null, f);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                pendingUploads--;

                if (pendingUploads <= 0) {
                    if (view != null) {
                        view.hideLoading();
                        view.hideProgress();
                    }
                }

                if (view != null) {
                    view.showError4(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Counts an unsent file as finished, so a skipped file cannot keep progress open.
     */
    private void onUploadSkipped() {
        pendingUploads--;
        if (pendingUploads <= 0 && view != null) {
            view.hideLoading();
            view.hideProgress();
        }
    }

    /**
     * Hands a name to the callback: null when no sub-file interactor exists or the folder's file
     * list cannot be loaded, otherwise the result of EntityNames.makeUniqueName for the name and
     * the listed BinderFiles. A null name makes the caller skip the upload.
     */
    private void resolveResourcePath(BinderFolder folder, final String name, final ResultCallback<String> callback) {
        if (subFilesInteractor == null) {
            callback.onCompleted(null);
            return;
        }

        subFilesInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                callback.onCompleted(EntityNames.makeUniqueName(name, binderFiles));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onCompleted(null);
            }
        });
    }

    //---------chat state listener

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
    public void onItemsLoaded(List<Member> items) {

    }

    @Override
    public void onItemsAdded(List<Member> items) {

    }

    @Override
    public void onItemsRemoved(List<Member> items) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry entry) {

    }

    @Override
    public void onMemberUpdated(Member member, long timestamp) {

    }

    @Override
    public void onOnlineChanged(boolean online) {
        // Only the first call does the setup; later online changes return at once because
        // fileImportInteractor is already set.
        if (fileImportInteractor != null) {
            return;
        }
        //After the binder is retrieved it creates the subinteractor to upload files
        fileImportInteractor = InteractorFactory.getInstance().makeFileImportInteractor();

        // A Board holding only the new binder's board id is the target for both interactors;
        // binder was stored in applyFilter before the state listener was registered.
        Board board = new Board();
        board.setObjectId(binder.getBoardId());

        fileImportInteractor.removeMessage(board);
        // Registers this presenter as the content filter listener, so outgoing files are checked
        // in onChatContentFiltered.
        fileImportInteractor.setChatContentFilteredListener(this);

        subFilesInteractor = new PublicLinkInteractorImpl();
        subFilesInteractor.init(board, null, null);

        // Uploads start with a null folder, which is also passed to the name lookup and to the
        // send calls.
        processAttachments(null, attachments);
    }

    @Override
    public void onProgress(int percent, String msg) {

    }

    @Override
    public void onError2(int prompt, String msg) {
        // A state error from the chat interactor ends progress and shows the error dialog.
        if (view != null) {
            view.hideProgress();
            view.showError4(prompt, msg);
        }
    }

    @Override
    public void onWarning(int prompt, String msg) {

    }

    @Override
    public void cleanup() {
        // Releases the channel, chat and file import interactors; the last two are also set to
        // null.
        if (binderInteractor != null) {
            binderInteractor.release();
        }

        if (chatInteractor != null) {
            chatInteractor.cleanup();
            chatInteractor = null;
        }

        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
    }

    // ---------- Chat content listener (for file size and type filtering)
    @Override
    public void onChatContentFiltered(ChatContent item, ChatContentFilter filter) {
        // Size is checked before type, so a file that fails both shows only the size alert;
        // filter.handle(false) rejects the file and handle(true) lets it through.
        if (!AppUtils.isContentSizeAccepted(item)) {
            if (filter != null) {
                filter.handle(false);
            }

            if (view != null) {
                view.showEmptyState();
            }

            return;
        }

        if (!AppUtils.isContentTypeAccepted(item)) {
            if (filter != null) {
                filter.handle(false);
            }

            if (view != null) {
                view.showContent();
            }

            return;
        }

        if (filter != null) {
            filter.handle(true);
        }
    }
}
