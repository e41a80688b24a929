/*
 * Fills a pager with the entities a page viewer pages through, and passes the binder's file and
 * page events on to it. initialize copies the binder, the page source, the opened entity and the
 * single-file flag from a PageItem; it must run before reload, which reads only these copies.
 * reload tries, in this order, the opened file alone, a transaction, a to-do, a flow, and
 * otherwise a folder subscription. Every list reaches the caller through done, which hides the
 * pager's progress and hands over a fresh copy. While the folder subscription lives, its listener
 * callbacks forward file and page changes to the attached pager.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists what a binder's page viewer pages through: the pages of the opened file alone, the attachments of a
 * transaction, to-do or flow, or the files of a folder (the binder's top files without one). It
 * follows the binder's files and tells the pager when they change.
 */
public class PageLoaderImpl implements PageLoader, SignatureInteractor2.SignatureItemsListener {
    private static final String TAG = "PageLoaderImpl";

    protected Board board;
    /**
     * The result of PageItem.getPageSource (transaction, to-do, flow, folder or null); its runtime
     * type picks the reload branch.
     */
    protected EntityBase pageSource;
    /**
     * The entity the viewer opened with. Together with justShowThisFile it takes precedence over
     * pageSource in reload.
     */
    protected EntityBase openedPage;
    protected BinderPagerView pagerView;
    private boolean justShowThisFile;
    /**
     * Created on the first reload that reaches the folder branch and reused by later reloads. This
     * object is its listener, so its events arrive in the on* callbacks below. Released and
     * cleared by cleanup.
     */
    private SignatureInteractor2 fileInteractor;

    @Override
    public void initialize(PageItem item) {
        // Only copies are kept, so later changes to the PageItem take effect only after initialize
        // is called again.
        board = item.getBoard();
        pageSource = item.getPageSource();
        openedPage = item.getCurrentEntity();
        justShowThisFile = item.isJustShowThisFile();
    }

    /**
     * The pager starts loading once attached.
     */
    @Override
    public void attachView(BinderPagerView view) {
        pagerView = view;
        view.showProgress();
        // The pager's first list call carries no items; attaching does not call reload itself.
        view.onListLoaded(Collections.emptyList());
    }

    @Override
    public void detachView() {
        // Every pager call below checks for null, so events and results that arrive after detach
        // go nowhere; the reload callback still fires.
        pagerView = null;
    }

    @Override
    public void cleanup() {
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            // Cleared so that a reload after cleanup builds and subscribes a new interactor.
            fileInteractor = null;
        }
    }

    @Override
    public void reload(final ResultCallback<List<EntityBase>> callback) {
        if (board == null) {
            // Without a binder there is nothing to list; the caller gets code 400 and nothing else
            // runs.
            callback.onError(400, "no binder");
            return;
        }
        // If the flag is set but no entity was opened, this falls through to the page-source
        // branches.
        if (justShowThisFile && openedPage != null) {
            EntityBase file = fileOf(openedPage);
            List<Page> filePages = file instanceof BinderFile ? ((BinderFile) file).getPages() : null;
            // A file with 3 pages gives those 3 pages. A file with no pages, or an entity that is
            // not a BinderFile, gives a one-item list holding the entity itself.
            done(callback, filePages == null || filePages.isEmpty() ? Collections.singletonList(file) : new ArrayList<EntityBase>(filePages));
        } else if (pageSource instanceof WorkflowTask) {
            done(callback, references(((WorkflowTask) pageSource).getTransactionReferences()));
        } else if (pageSource instanceof TodoItem2) {
            done(callback, references(((TodoItem2) pageSource).getAttachments()));
        } else if (pageSource instanceof BinderFlow) {
            List<EntityBase> files = new ArrayList<>();
            // Each attachment's reference files are appended in attachment order, giving one flat
            // list.
            for (FileReferences reference : ((BinderFlow) pageSource).getAttachments()) {
                files.addAll(reference.getReferenceFiles());
            }
            done(callback, files);
        } else {
            if (fileInteractor == null) {
                fileInteractor = new PublicLinkInteractorImpl();
                // This loader is passed as the listener, so the interactor's file and page events
                // come back here.
                fileInteractor.init(board, this, null);
            }
            // Any page source that is not a folder (in practice null, the other kinds being
            // handled above) is passed as null.
            BinderFolder folder = pageSource instanceof BinderFolder ? (BinderFolder) pageSource : null;
            fileInteractor.subscribeSubFiles(folder, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> files) {
                    // The BinderFile list is widened to EntityBase by copying it.
                    done(callback, new ArrayList<EntityBase>(files));
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "reload: errorCode={}, message={}", errorCode, message);
                    if (pagerView != null) {
                        pagerView.hideProgress();
                    }
                    callback.onError(errorCode, message);
                }
            });
        }
    }

    private List<EntityBase> references(List<ReferencingFile> references) {
        List<EntityBase> files = new ArrayList<>();
        // Each reference's retrieved files are appended in order, so two references with 2 and 3
        // files give 5 entries.
        for (ReferencingFile reference : references) {
            files.addAll(reference.retrieveReferences());
        }
        return files;
    }

    private EntityBase fileOf(EntityBase entity) {
        // A page is replaced by its file. A page without a file, or any other entity, is returned
        // unchanged.
        if (entity instanceof Page && ((Page) entity).getFile() != null) {
            return ((Page) entity).getFile();
        }
        return entity;
    }

    private void done(ResultCallback<List<EntityBase>> callback, List<EntityBase> items) {
        if (pagerView != null) {
            pagerView.hideProgress();
        }
        // The copy is a mutable ArrayList the caller may sort in place, and it is detached from
        // the entity's own lists and from the immutable singleton list.
        callback.onCompleted(new ArrayList<>(items));
    }

    @Override
    public void onSignaturesCleared() {
    }

    /**
     * Added and deleted files, and added and deleted pages, all go to onListRefreshed. Updated
     * files go to onPageListChanged.
     */
    @Override
    public void onBinderFilesAdded(List<BinderFile> entries) {
        if (pagerView != null) {
            pagerView.onListRefreshed(entries);
        }
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> entries) {
        if (pagerView != null) {
            pagerView.onPageListChanged(entries);
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> entries) {
        if (pagerView != null) {
            pagerView.onListRefreshed(entries);
        }
    }

    @Override
    public void onPagesAdded(List<Page> entries) {
        if (pagerView != null) {
            pagerView.onListRefreshed(entries);
        }
    }

    /**
     * Page updates are not forwarded to the pager.
     */
    @Override
    public void onPagesUpdated(List<Page> entries) {
    }

    @Override
    public void onPagesDeleted(List<Page> entries) {
        if (pagerView != null) {
            pagerView.onListRefreshed(entries);
        }
    }

    /**
     * Folder events are not forwarded; the list follows only file and page events.
     */
    @Override
    public void onFolderUpdated(BinderFolder folder) {
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> entries) {
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> entries) {
    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> entries) {
    }
}
