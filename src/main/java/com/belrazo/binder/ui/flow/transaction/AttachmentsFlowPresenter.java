/*
 * Drives a workflow task's attachments screen: it lists referencing files through a
 * ReferenceInteractor, turns invitee and user events from its interactors into view updates, and
 * builds share links for files and page resources. setEntity (or initialize) must run first, since
 * it creates the interactor that fetchAttachments and registerFlow use; cleanup releases both
 * interactors and nulls them. Any added, loaded or deleted item event reloads the whole list
 * rather than patching it. Share links join the app domain, the board id, a caller path and the
 * token part of the download URL returned by a preview request. EventBus payloads either open an
 * attachment or report a submit.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.BoardInteractor4;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ReferenceInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;

public class AttachmentsFlowPresenter extends BaseFlowPresenter<AttachmentsFlowView, WorkflowTask> implements BoardInteractor4.Listener, BoardInteractor3.UserListener, FileListSource {
    private static final String TAG = "AttachmentsFlowPresenter";
    /**
     * Created by setEntity and released in cleanup; while it is null, fetchAttachments does
     * nothing, and registerFlow needs it set.
     */
    private BoardInteractor4 attachmentsInteractor;
    /**
     * Shared with the listMembers callback in getElements, which stores each completed result
     * here, so it keeps the last result between calls.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();
    /**
     * Made by the first showFileViewer call, initialised with the current chat, and reused until
     * cleanup nulls it.
     */
    protected SignatureInteractor2 publicUrlInteractor;

    /**
     * Receives the entity carried by an event of type 203; nothing happens when no view is
     * attached.
     */
    private void showAttachment(EntityBase entity) {
        if (this.view != null) {
            this.view.openAttachment(entity);
        }

    }

    @Override
    public void onInviteesLoaded(List<WorkflowTask.TaskStep> invitees) {
        if (this.view != null) {
            this.view.showSteps(invitees);
        }
    }

    /**
     * Added, loaded and deleted item events all ignore the delta and refetch the full list, so on
     * success the view receives the whole filtered set.
     */
    @Override
    public void onItemsLoaded2(List<ReferencingFile> items) {
        this.fetchAttachments();
    }

    @Override
    public List<SvgTag> getElements(Page page) {
        // A fresh interactor per call; the callback releases it on both success and error, so
        // nothing is kept once listMembers reports back.
        final BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.listMembers(new ResultCallback<List<SvgTag>>() {
            public void onCompleted(List<SvgTag> result) {
                elements.set(result);
                interactor.cleanup();
            }

            public void onError(int errorCode, String errorMessage) {
                Log.e(AttachmentsFlowPresenter.TAG, "subscribeElements(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                interactor.cleanup();
            }
        });
        // Returns whatever the shared reference holds when listMembers returns: this call's list
        // only once onCompleted has run, otherwise a list from an earlier call or null.
        return this.elements.get();
    }

    @Override
    public void onUsersLoaded(List<WorkflowTask> users) {
        if (null != users) {
            for (WorkflowTask user : users) {
                // The view is told once per list entry equal to the base object, so a list holding
                // it twice triggers two updates; a null list is ignored.
                if (this.baseObject != null && this.baseObject.equals(user) && this.view != null) {
                    this.view.onCurrentObjectUpdated();
                }
            }
        }
    }

    @Override
    public void onItemsDeleted(List<ReferencingFile> items) {
        this.fetchAttachments();
    }

    public void showFileViewer(final String path, List<Page> pages, final boolean keepExtension) {
        // Only the first page names the file, and nothing happens for a null or empty list, but
        // all pages are sent with the URL request.
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            String downloadFile = null;
            BinderFile file = page.getFile();
            if (file != null) {
                downloadFile = file.getName();
            }

            // Falls back to the page's sequence number when the file is missing or unnamed; for
            // example, sequence 3 gives "3".
            if (TextUtils.isEmpty(downloadFile)) {
                downloadFile = String.valueOf(page.getSequence());
            }

            // Page type 70 gets ".mp4" added after any name it already has, so "3" becomes
            // "3.mp4".
            if (page.getPageType() == 70) {
                downloadFile = downloadFile + ".mp4";
            }

            // Without keepExtension, everything from the first dot on is cut before ".pdf" is
            // added: "report.v2.docx" becomes "report.pdf" and "3.mp4" becomes "3.pdf".
            if (!keepExtension) {
                if (downloadFile.contains(".")) {
                    downloadFile = downloadFile.substring(0, downloadFile.indexOf("."));
                }

                downloadFile = downloadFile + ".pdf";
            }

            final String fileName = downloadFile;
            if (this.view != null) {
                this.view.showProgress();
            }

            if (this.publicUrlInteractor == null) {
                this.publicUrlInteractor = new PublicLinkInteractorImpl();
                this.publicUrlInteractor.init(this.chat, null, null);
            }

            this.publicUrlInteractor.requestPublicViewUrls(null, pages, new PreviewCallback() {
                @Override
                public void onSuccess(String viewUrl, String coverPageUrl, String fileUrl) {
                    Log.d(AttachmentsFlowPresenter.TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, coverPageUrl, fileUrl);
                    // The link is domain + "/board/" + chat id + path + token; for example, domain
                    // "D", chat "B1", path "/p" and fileUrl "x?a=1&t=k9" give "D/board/B1/p&t=k9".
                    String domain = BinderAppManager.getInstance().getDomainUrl();
                    StringBuilder value = new StringBuilder();
                    value.append(domain);
                    value.append("/board/");
                    value.append(chat.getObjectId());
                    value.append(path);
                    String publicUrl = value.toString();
                    // fileUrl must contain "&t="; the piece from its last occurrence to the end,
                    // separator included, becomes the link's suffix.
                    String pk = fileUrl.substring(fileUrl.lastIndexOf("&t="), fileUrl.length());
                    publicUrl = publicUrl + pk;
                    // Progress is hidden in both outcomes before the link or the error is shown.
                    if (view != null) {
                        view.hideProgress();
                        view.showShareLink(publicUrl, fileName);
                    }

                }

                public void onError(int errCode, String errMsg) {
                    Log.e(AttachmentsFlowPresenter.TAG, "requestPublicViewUrl(), code={}, message={}", Integer.valueOf(errCode), errMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showError2(errCode, errMsg);
                    }

                }
            });
        }
    }

    @Override
    public void cleanup() {
        // super.cleanup runs first; then each interactor is released and nulled, so a repeated
        // cleanup skips it.
        super.cleanup();
        if (this.attachmentsInteractor != null) {
            this.attachmentsInteractor.cleanup();
            this.attachmentsInteractor = null;
        }

        if (this.publicUrlInteractor != null) {
            this.publicUrlInteractor.cleanup();
            this.publicUrlInteractor = null;
        }

    }

    public void fetchAttachments() {
        if (this.attachmentsInteractor != null) {
            // Results arrive through the callback; a failure is only logged, so the view keeps its
            // previous list.
            this.attachmentsInteractor.loadNotifications(new ResultCallback<List<ReferencingFile>>() {
                public void onCompleted(List<ReferencingFile> files) {
                    Log.i(AttachmentsFlowPresenter.TAG, "fetchFlowAttachments: success");
                    List<EntityBase> attachments = new ArrayList<>();
                    if (files != null && !files.isEmpty()) {
                        for (ReferencingFile file : files) {
                            // Files whose original was deleted are dropped; a null or empty result
                            // still reaches the view as an empty list.
                            if (!file.isOriginalFileDeleted()) {
                                attachments.add(file);
                            }
                        }
                    }

                    if (view != null) {
                        view.showAttachments(attachments);
                    }

                }

                public void onError(int errorCode, String errorMessage) {
                    Log.e(AttachmentsFlowPresenter.TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void clearNotification() {
        // Does nothing before a chat is set; otherwise it clears the user board's unread badge and
        // cancels the notification keyed by the board id.
        Board board = this.chat;
        if (board != null) {
            this.chat.getUserBoard().clearUnreadBadge(null);
            BinderNotificationManager.getInstance().cancelNotification(board.getObjectId());
        }
    }

    @Override
    public void attachView(AttachmentsFlowView view) {
        super.attachView(view);
    }

    /**
     * A transaction opened without its flow (only the transaction and its binder are known) is
     * shown as soon as its binder is online: the flow stands for the binder, the transaction is
     * the base object set by the screen.
     */
    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);
        if (initialBinder == null && baseObject != null && binder != null && chat != null) {
            // The binder takes the chat's id before the view is shown, so the shown binder carries
            // that id.
            binder.setObjectId(chat.getObjectId());
            hideProgress();
            if (view != null) {
                view.showBinder(binder);
            }
        }
    }

    public void registerFlow() {
        // The interactor is used without a null check, so setEntity must have run; this presenter
        // is passed as the listener for the invitee callbacks.
        this.attachmentsInteractor.loadInvitees(this.baseObject, this);
        this.attachmentsInteractor.refresh();
    }

    @Override
    public void onItemsAdded2(List<ReferencingFile> items) {
        this.fetchAttachments();
    }

    /**
     * Removed invitees go to showStepsLoaded and added ones to showStepsRefreshed, while loaded
     * ones go to showSteps.
     */
    @Override
    public void onInviteesRemoved(List<WorkflowTask.TaskStep> invitees) {
        if (this.view != null) {
            this.view.showStepsLoaded(invitees);
        }
    }

    /**
     * Registers this presenter for user events and requests the user list, so onUsersLoaded can
     * report changes to the base object; without a binder interactor nothing happens.
     */
    public void unregisterListeners() {
        if (this.binderInteractor != null) {
            this.binderInteractor.registerUserListener(this);
            this.binderInteractor.fetchUsers(null);
        }
    }

    /**
     * Added and removed users are ignored; only a loaded list is compared with the base object.
     */
    @Override
    public void onUsersAdded(List<WorkflowTask> users) {
    }

    @Override
    public void onUsersRemoved(List<WorkflowTask> users) {
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        // Type 203 carries the entity to open as its target; type 210, which
        // TransactionAttachmentsFragment posts on submit, tells the view the task was submitted;
        // other types are ignored.
        switch (payload.getType()) {
            case 203:
                EntityBase target = (EntityBase) payload.getTarget();
                this.showAttachment(target);
                break;
            case 210:
                if (this.view != null) {
                    this.view.onSubmitted();
                }
        }
    }

    public void fetchPublicShareUrl(final String pkUrl, PageResource resource) {
        // A null resource returns before any progress is shown; without a binder interactor the
        // call also does nothing.
        if (resource == null) {
            return;
        }
        // The share title keeps the resource's own extension, unlike the optional ".pdf" rename in
        // showFileViewer.
        final String fileName = resource.getFileNameWithExtension();
        if (this.binderInteractor != null) {
            if (this.view != null) {
                this.view.showProgress();
            }

            this.binderInteractor.openBinder(resource, new PreviewCallback() {
                public void onCompleted(String viewUrl, String coverPageUrl, String fileUrl) {
                    Log.d(AttachmentsFlowPresenter.TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, coverPageUrl, fileUrl);
                    String domain = BinderAppManager.getInstance().getDomainUrl();
                    StringBuilder value = new StringBuilder();
                    value.append(domain);
                    value.append("/board/");
                    value.append(chat.getObjectId());
                    value.append(pkUrl);
                    String publicUrl = value.toString();
                    // Same token rule as in showFileViewer: fileUrl must contain "&t=", and its
                    // last such piece ends the link.
                    String pk = fileUrl.substring(fileUrl.lastIndexOf("&t="), fileUrl.length());
                    publicUrl = publicUrl + pk;
                    if (view != null) {
                        view.showShareLink(publicUrl, fileName);
                        view.hideProgress();
                    }

                }

                // Both success entry points build the link the same way by delegating to
                // onCompleted.
                public void onSuccess(String viewUrl, String coverPageUrl, String fileUrl) {
                    onCompleted(viewUrl, coverPageUrl, fileUrl);
                }

                public void onError(int errCode, String errMsg) {
                    Log.e(AttachmentsFlowPresenter.TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMsg);
                    if (view != null) {
                        view.showError2(errCode, errMsg);
                        view.hideProgress();
                    }

                }
            });
        }
    }

    public void onInviteesAdded(List<WorkflowTask.TaskStep> invitees) {
        if (this.view != null) {
            this.view.showStepsRefreshed(invitees);
        }
    }

    @Override
    public void setEntity(BinderFlow entity) {
        // Base setup runs first; each call then creates a new ReferenceInteractor for
        // fetchAttachments and registerFlow to use.
        super.initialize(entity);
        this.attachmentsInteractor = new ReferenceInteractor();
    }

    /**
     * Same as setEntity.
     */
    public void initialize(BinderFlow entity) {
        setEntity(entity);
    }
}
