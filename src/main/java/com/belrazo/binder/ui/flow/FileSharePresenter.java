/*
 * Presents sharing actions for board pages and files in a FileDetailView. It asks the
 * SignatureInteractor2 held in interactor for public view or download links, builds share URLs
 * from them, and hands the results or errors to the view. initInteractor must run before any
 * share, delete or e-mail call, because each of those calls interactor directly; onOnlineChanged
 * re-creates it and cleanup releases it. shareElement records the shared page in pendingElements,
 * which a later event-bus ActionPayload uses to e-mail the link before clearing it. Progress is
 * shown before each request and hidden in both callback branches, and view calls are skipped while
 * view is null.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.ErrorListener;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.file.FileDetailView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FileSharePresenter<T extends EntityBase> extends BaseFlowPresenter<FileDetailView, T> implements SignatureInteractor2.SignatureItemsListener, FileListSource {
    private static final String TAG = "FileSharePresenter";
    protected SignatureInteractor2 interactor;
    /**
     * Holds the member list last delivered to a getElements callback; cleanup resets it to null.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();
    /**
     * Pages from the last successful shareElement, kept for an e-mail request of link type 1. It
     * is null when nothing is waiting, and it is reset to null once that e-mail request completes
     * or fails.
     */
    private List<Page> pendingElements = null;

    /**
     * Forwards the error to the ErrorListener from BinderSettings.getAppState(), and returns true
     * only when such a listener exists.
     */
    public boolean reportError(int errorCode, String message) {
        ErrorListener appUI = BinderSettings.getAppState();
        if (appUI != null) {
            appUI.onError(errorCode, message);
            return true;
        }
        return false;
    }

    public void shareElement(final Page element) {
        if (view != null) {
            view.showProgress();
        }
        List<Page> pages = null;
        List<BinderFile> files = null;
        // A GIF page is shared through its underlying BinderFile and any other page as itself, so
        // exactly one of the two lists passed below is non-null.
        if (element.isGif()) {
            files = Arrays.asList(element.getFile());
        } else {
            pages = Arrays.asList(element);
        }
        interactor.requestPublicViewUrls(files, pages, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPage(element, viewUrl, pictureUrl, downloadUrl);
                }
                // Stored even when view is null, so a later e-mail event still finds the page.
                pendingElements = Arrays.asList(element);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showLoadError(errCode, errMessage);
                }
            }
        });
    }

    /**
     * A fresh ElementsInteractorImpl is made for each call and cleaned up in both callback
     * branches. The method returns what elements holds at the moment it returns: the list stored
     * by onCompleted if that callback has already run, otherwise whatever an earlier call left, or
     * null.
     */
    @Override
    public List<SvgTag> getElements(final Page page) {
        final BoardInteractor elementsInteractor = new ElementsInteractorImpl();
        elementsInteractor.registerListener(page, null);

        elementsInteractor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> elementsList) {
                elements.set(elementsList);
                elementsInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
                elementsInteractor.cleanup();
            }
        });

        return elements.get();
    }

    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);
        // After the base class handles the change, the interactor is replaced so later requests go
        // through a new PublicLinkInteractorImpl bound to chat.
        initInteractor();
    }

    /**
     * Builds a share URL and file name for the first page in pages, and does nothing for a null or
     * empty list. The name comes from the page's file, or from its sequence number when that name
     * is empty.
     */
    public void requestPublicViewUrl2(final String path, final List<Page> pages, final boolean original) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        final Page page = pages.get(0);
        final BinderFile binderFile = page.getFile();
        String displayName = null;
        if (binderFile != null) {
            displayName = binderFile.getName();
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = String.valueOf(page.getSequence());
        }
        // page type 70 is a video page
        if (page.getPageType() == 70) {
            displayName += ".mp4";
        }

        // Unless the original format is wanted, everything from the first dot on is dropped and
        // .pdf is added: report.docx becomes report.pdf, a.b.c becomes a.pdf, and an unnamed video
        // page with sequence 3 goes from 3 to 3.mp4 to 3.pdf.
        if (!original) {
            if (displayName.contains(".")) {
                displayName = displayName.substring(0, displayName.indexOf("."));
            }
            displayName += ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }
        // Copied into a final local so the anonymous callback can read it.
        final String fileName = displayName;
        interactor.requestPublicViewUrls(null, pages, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                // The URL joins the domain URL, /board/, the chat's object id and path, then
                // appends the tail of downloadUrl starting at its last &t=. For a downloadUrl
                // ending in ?x=1&t=abc, the appended part is &t=abc.
                String basePath = BinderAppManager.getInstance().getDomainUrl() + "/board/" + chat.getObjectId() + path;
                String u = basePath + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.showFileUrl(u, fileName, binderFile);
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errCode, errMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showPreviewError(errCode, errMessage);
                }
            }
        });


    }

    @Override
    public void cleanup() {
        super.cleanup();
        // interactor is set to null after its cleanup, so a repeated cleanup does not release it
        // twice and initInteractor starts from nothing.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        elements.set(null);
    }

    /**
     * Deletes one file through interactor, and logs and ignores null input. Both outcomes are only
     * logged; the view is not told.
     */
    public void deleteFile2(BinderFile binderFile) {
        if (binderFile == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        interactor.deleteFiles(Arrays.asList(binderFile), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    public void initInteractor() {
        // The previous interactor is released before the new one is bound to chat, with this
        // presenter as its listener.
        if (interactor != null) {
            interactor.cleanup();
        }
        interactor = new PublicLinkInteractorImpl();
        ((PublicLinkInteractorImpl) interactor).init(chat, this, null);
    }

    /**
     * Receives ActionPayload events through EventBus, which delivers them only while this object
     * is registered with the bus.
     */
    @org.greenrobot.eventbus.Subscribe
    @Override
    public void onSubscribeEvent(ActionPayload payload) {
        // event type 112 requests e-mailing a public link
        if (payload.getType() == 112) {
            // Recipient addresses come from the ContactInfo list in the payload target, and a null
            // target gives an empty address list.
            int emailType = payload.getExtras().getInt("email_public_link_type");
            List<ContactInfo> contactInfoList = (List<ContactInfo>) payload.getTarget();
            List<String> emails = new ArrayList<>();
            if (contactInfoList != null) {
                for (ContactInfo info : contactInfoList) {
                    emails.add(info.getEmail());
                }
            }
            // link type 1 sends the pages shared last
            if (emailType == 1) {
                // Nothing is sent unless shareElement has succeeded since the last e-mail.
                // pendingElements is cleared on both outcomes, so a further e-mail needs a new
                // share.
                List<Page> pages = pendingElements;
                if (pages == null) {
                    return;
                }
                interactor.emailPublicViewUrl(null, null, pages, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingElements = null;
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                        pendingElements = null;
                    }
                });
            }
        }
    }

    /**
     * Returns false for every combination of arguments.
     */
    public boolean isSupportedAction(String s, String s1, String s2) {
        return false;
    }

    public abstract void onEntityLoaded(T e);

    /**
     * Works like requestPublicViewUrl2, but for a single PageResource, whose own file name with
     * extension is shown unchanged. A null resource does nothing, and the request is made only
     * when binderInteractor is non-null. The URL is built the same way, from the domain, board id,
     * path and the &t= tail of downloadUrl.
     */
    public void fetchPublicViewUrlForShare(final String path, final PageResource resource) {
        if (resource == null) {
            return;
        }
        final String fileNameWithExtension = resource.getFileNameWithExtension();
        if (binderInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.requestPublicViewUrl(resource.getResourceFile(), new PreviewCallback() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String basePath = BinderAppManager.getInstance().getDomainUrl() + "/board/" + chat.getObjectId() + path;
                    String u = basePath + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.showFileUrl(u, fileNameWithExtension, resource.getResourceFile());
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMessage);
                    if (view != null) {
                        view.showPreviewError(errCode, errMessage);
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
