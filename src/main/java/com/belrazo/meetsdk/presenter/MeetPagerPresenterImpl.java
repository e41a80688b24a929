/*
 * Feeds the page pager from the live meeting session instead of loading pages itself. initialize
 * takes the board, page source and opened page from a PageItem. If a meeting session is active, it
 * switches to that session's live interactor for the page list and current page, and it starts a
 * subscription that moves the pager when the shared page switches. Once a view is attached through
 * onViewCreate or attachView, reloadPages fills it and jumps to the opened page. Page create and
 * delete events only ask the view to reload, and cleanup stops the subscription after the base
 * cleanup.
 */
package com.belrazo.meetsdk.presenter;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.MeetSessionSubscription;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.pager.BinderPagerView;
import com.belrazo.binder.ui.pager.PageItem;
import com.belrazo.binder.ui.pager.PageLoaderImpl;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MeetPagerPresenterImpl extends PageLoaderImpl implements LiveSessionInteractor.PageListener {
    final static String TAG = "MeetPagerPresenterImpl";

    /**
     * Null until initialize finds an active session; each use checks it, and reload falls back to
     * an empty list while it is null.
     */
    private LiveSessionInteractor pageManager;

    /**
     * Created at most once per instance because of the null check in initialize, and cleared in
     * cleanup so a later initialize can create a new one.
     */
    private MeetSessionSubscription sharingObserver;

    @Override
    public void reload(final ResultCallback<List<EntityBase>> pageCb) {
        Log.d(TAG, "reload");
        if(pageManager != null) {
            List<EntityBase> pages = pageManager.getPages();
            pageCb.onCompleted(pages);
        } else {
            pageCb.onCompleted(new ArrayList<EntityBase>());
        }
    }

    @Override
    public void initialize(PageItem value) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        board = value.getBoard();
        // A missing board or object id is only logged and the method goes on; only a null board
        // skips the subscription below.
        if (board == null || board.getObjectId() == null) {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
        pageSource = value.getPageSource();
        openedPage = value.getCurrentEntity();
        if(MeetSessionFactory.getInstance().getCurrentSession() != null) {
            pageManager = MeetSessionFactory.getInstance().getCurrentSession().getLiveSession();
            pageManager.setPageListener(this);
            // The session's current page replaces the entity from the PageItem, so the pager opens
            // on the page that is live in the meeting.
            openedPage = pageManager.getCurrentPage();
        }
        if (sharingObserver == null && board != null) {
            sharingObserver = new MeetSessionSubscription(SessionManager.getInstance(), board.getObjectId());
            sharingObserver.setPageSharingListener(new MeetSessionSubscription.PageSharingListener() {
                @Override
                public void onPageSwitched() {
                    Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    if (pageManager == null) {
                        return;
                    }
                    // Re-reads the live page instead of using any event data, and jumps only when
                    // both a view and a page exist.
                    openedPage = pageManager.getCurrentPage();

                    if(pagerView != null) {
                        if (openedPage != null) {
                            pagerView.jumpTo(openedPage);
                        }
                    }
                }

                // Only page switches are acted on; sharing stop, laser pointer and video status
                // events are ignored here.
                @Override
                public void onLaserPointMoved(String pageId, long x, long y) {

                }

                @Override
                public void onLaserPointCleared(String pageId) {

                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onVideoStatusUpdated(String pageId, int status, long timestamp) {

                }
            });
            sharingObserver.start();
        }
    }

    public void reloadPages() {
        reload(new ResultCallback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> pageItems) {
                // Uses pagerView directly, so it must be set before reloadPages runs. attachView
                // assigns it first for that reason.
                pagerView.setListItems(pageItems);
                Log.d(TAG, "reload() mOpenedPage=" + openedPage);
                pagerView.jumpTo(openedPage);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void onViewCreate(BinderPagerView view) {
        Log.d(TAG, "attachView");
        pagerView = view;
        // Progress shows before the reload; because reload completes at once, the list is set and
        // the jump made within this call.
        view.showProgress();
        reloadPages();
    }

    public void attachView(BinderPagerView view) {
        // Same as onViewCreate, for callers that attach a view directly.
        onViewCreate(view);
    }

    @Override
    public void onFileCreated(BinderFile file) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileUpdated(BinderFile file) {

    }

    @Override
    public void onPageListChanged() {

    }

    @Override
    public void onFileDeleted(BinderFile filesEntity) {
        Log.d(TAG, "onFileDeleted");
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        // pages is used for logging, so it must not be null. The deleted pages are not passed on;
        // the view gets null.
        Log.d(TAG, "onPageDeleted page=" + pages.size());
        if (pagerView != null) {
            pagerView.onListRefreshed(null);
        }
    }

    @Override
    public void onPagesCreated(final List<Page> pages) {
        // As with deletion, the new pages are only logged, and the view gets onListLoaded with
        // null.
        Log.d(TAG, "onPageCreated page=" + pages.size());
        if (pagerView != null) {
            pagerView.onListLoaded(null);
        }
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        // Base cleanup runs first, then the sharing subscription is stopped and cleared.
        super.cleanup();
        if(sharingObserver != null) {
            sharingObserver.cleanup();
            sharingObserver = null;
        }
    }
}
