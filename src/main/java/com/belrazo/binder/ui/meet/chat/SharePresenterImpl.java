/*
 * Presents a meet's chat side panel and turns selected pages or a page resource into shareable
 * board links. init must run first: it registers on the meet event bus and builds the board and
 * interactors that attachView, sendFiles and shareFile depend on. Roster events from the bus are
 * forwarded to the attached view. Text and files go through the live meet manager's chat session
 * whenever it exists. cleanup unregisters and releases the interactors, after which shareFile does
 * nothing.
 */
package com.belrazo.binder.ui.meet.chat;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.GroupManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;

/**
 * Also serves as a file list source. Every view call is guarded by a null check, so asynchronous
 * callbacks that arrive after detachView are dropped.
 */
public class SharePresenterImpl implements SharePresenter, FileListSource {
    private static final String TAG = "SharePresenterImpl";

    private ShareView view;
    private GroupManager session;
    private ChatInteractor shareInteractor;
    protected Board binderObject;

    private BoardInteractor3 meetInteractor;
    private String sessionCode = null;
    /**
     * Holds the latest element list produced by getElements. It is written from the listing
     * callback and cleared in cleanup; the atomic reference lets that callback and the caller
     * share it.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();

    /**
     * Store the session code first, because the share callbacks later build links from it and
     * attachView passes it on.
     */
    @Override
    public void init(String sessionCode) {
        this.sessionCode = sessionCode;

        MeetEventBus.register(this);
        session = CoreSdk.getInstance().getGroupManager();

        // The board is a bare object whose id is the session code; it is not loaded from the
        // server here.
        binderObject = new Board();
        binderObject.setObjectId(sessionCode);

        shareInteractor = new ChatFileInteractor();
        shareInteractor.removeMessage(binderObject);

        meetInteractor = new FileInteractor2();
    }

    /**
     * Same as init; it exists only as a second entry point.
     */
    public void initialize(String sessionCode) {
        init(sessionCode);
    }

    /**
     * Needs init to have run, since it uses meetInteractor, which init creates.
     */
    @Override
    public void attachView(ShareView view) {
        this.view = view;
        meetInteractor.fetchUserProfile(sessionCode, null);

        LiveMeetManager.getInstance().joinChat();

        // Join is requested just above, but the chat session can still be absent; in that case the
        // participant list is left as it is.
        if (LiveMeetManager.getInstance().getChatSession() != null) {
            this.view.setListItems(LiveMeetManager.getInstance().getChatSession().getParticipants());
        }
    }

    /**
     * Input is allowed when any of three checks passes, tried in order: chat is enabled for the
     * group, a screen is being shared, or the local user is the host. A participant in a
     * chat-disabled group who is neither sharing nor host gets false.
     */
    @Override
    public boolean isInputEnabled() {
        if (session.getGroup().isChatEnabled()) {
            return true;
        }

        if (LiveMeetManager.getInstance().isScreenSharing()) {
            return true;
        }

        return LiveMeetManager.getInstance().isHost();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Derives a display name from the first selected page, requests public URLs for all selected
     * pages, then shows the built link or the error on the view.
     */
    @Override
    public void sendFiles(String path, List<Page> selectPages, boolean isPdf) {
        // With no pages there is nothing to name or share, so no progress indicator is shown and
        // no request is made.
        if (selectPages == null || selectPages.isEmpty()) {
            return;
        }
        Page previewPage = selectPages.get(0);
        final BinderFile binderFile = previewPage.getFile();
        String fileName = null;
        if (binderFile != null) {
            fileName = binderFile.getName();
        }
        // Falls back to the page's sequence number, e.g. sequence 3 gives "3".
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(previewPage.getSequence());
        }
        // Page type 70 gets ".mp4" and page type 20 gets ".html" appended, whether or not the name
        // already had an extension.
        if (previewPage.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (previewPage.getPageType() == 20) {
            fileName += ".html";
        }
        // For non-PDF output, everything from the first dot on is replaced with ".pdf":
        // "report.docx" becomes "report.pdf", "a.b.c" becomes "a.pdf", and the fallback "3.mp4"
        // becomes "3.pdf". When isPdf is true the name keeps its derived form.
        if (!isPdf) {
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            fileName += ".pdf";
        }
        // A final copy is needed because the anonymous callback below captures it.
        final String finalName = fileName;
        if (view != null) {
            view.showProgress();
        }
        SignatureInteractor2 signatureInteractor2 = new PublicLinkInteractorImpl();
        signatureInteractor2.init(meetInteractor.getCurrentUser(), null, null);
        signatureInteractor2.requestPublicViewUrls(null, selectPages, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                String link = BinderAppManager.getInstance().getDomainUrl() + "/board/" + sessionCode + path;
                String s = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                String shareUrl = link + s;
                if (view != null) {
                    view.hideProgress();
                    view.showShareLink(shareUrl, finalName, binderFile);
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Releases everything init set up; after it runs, a new init is needed before the presenter is
     * used again.
     */
    @Override
    public void cleanup() {
        MeetEventBus.unregister(this);
        if (shareInteractor != null) {
            shareInteractor.cleanup();
            shareInteractor = null;
        }
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        elements.set(null);
    }

    /**
     * Codes 2058, 2059 and 2060 pass the event payload, cast to a list of roster entries, to the
     * view's add, remove and update calls. Any other code is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DataEvent rfe) {
        switch (rfe.getCode()) {
            case 2058: {
                if (view != null) {
                    view.addParticipants((List<RosterEntry>) rfe.payload);
                }
                break;
            }
            case 2059: {
                if (view != null) {
                    view.removeParticipants((List<RosterEntry>) rfe.payload);
                }
                break;
            }
            case 2060: {
                if (view != null) {
                    view.updateParticipants((List<RosterEntry>) rfe.payload);
                }
                break;
            }
        }
    }

    /**
     * Only acts when meetInteractor still exists, so calls after cleanup are ignored. The file
     * name comes from the resource together with its extension.
     */
    @Override
    public void shareFile(String path, PageResource pageResource, final BinderFile file) {
        if (pageResource == null) {
            return;
        }
        final String fileName = pageResource.getFileNameWithExtension();
        if (meetInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            meetInteractor.openBinder(pageResource, new PreviewCallback() {
                @Override
                public void onSuccess(String s, String s1, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", s, s1, downloadUrl);
                    String link = BinderAppManager.getInstance().getDomainUrl() + "/board/" + sessionCode + path;
                    // The share link is built in the same way as in sendFiles, by appending the
                    // "&t=" tail of the download URL to the board path.
                    String s2 = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    String shareUrl = link + s2;
                    if (view != null) {
                        view.showShareLink(shareUrl, fileName, file);
                        view.hideProgress();
                    }
                }

                // When the resource has its own URL, that URL is shown as the link instead of an
                // error. The error is shown only when the resource URL is empty.
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        String downloadUrl = pageResource.getUrl();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            view.showError(errorCode, message);
                        } else {
                            view.showShareLink(downloadUrl, fileName, pageResource.getResourceFile());
                        }

                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * On code 1034 the host-online flag is refreshed, but only while a meet is in progress and a
     * view is attached.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent rfe) {
        switch (rfe.getCode()) {
            case 1034: {
                if (view != null) {
                    if (LiveMeetManager.getInstance().isMeetInProgress()) {
                        view.setHostOnline(LiveMeetManager.getInstance().isHost());
                    }
                }
                break;
            }
        }
    }

    /**
     * Lists the page's elements through a new elements interactor. The completion callback stores
     * the result in the shared reference, and the method returns whatever that reference holds
     * when the listing call returns.
     */
    @Override
    public List<SvgTag> getElements(Page page) {
        BoardInteractor elementsInteractor = new ElementsInteractorImpl();
        elementsInteractor.registerListener(page, null);
        elementsInteractor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> elements) {
                SharePresenterImpl.this.elements.set(elements);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMsg);
            }
        });
        return elements.get();
    }

    /**
     * Does nothing without a chat session. The text goes to the chat session call below, and its
     * result is only logged.
     */
    @Override
    public void sendText(String text) {
        if (LiveMeetManager.getInstance().getChatSession() != null) {
            LiveMeetManager.getInstance().getChatSession().removeParticipant(text, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void tRosterEntry) {
                    Log.d(TAG, "sendChat(), success={}", tRosterEntry);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getCode(), error.getMessage());
                }
            });
        }
    }

    /**
     * Passes the file info to the chat session when one exists. Success and failure are only
     * logged; nothing is reported to the view.
     */
    @Override
    public void sendFile(FileInfo fileInfo) {
        if (LiveMeetManager.getInstance().getChatSession() != null) {
            LiveMeetManager.getInstance().getChatSession().loadParticipants(fileInfo, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "sendChat(), success={}", aVoid);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getCode(), error.getMessage());
                }
            });
        }
    }
}
