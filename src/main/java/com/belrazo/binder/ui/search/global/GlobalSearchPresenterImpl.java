/*
 * Runs paged global searches through GlobalSearchInteractorImpl and reports progress and results
 * to the attached view. A fresh search cancels the previous one by its id, builds a new criteria
 * object with a new random id, and resets the page offset. Load-more calls reuse that criteria and
 * advance the offset by the number of items already received.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class GlobalSearchPresenterImpl implements GlobalSearchPresenter {

    private static final String TAG = "GlobalSearchPresenterImpl";
    private GlobalSearchInteractor interactor;
    private GlobalSearchView view;
    /**
     * Offset of the next result, counted in items rather than pages.
     */
    private int page = 0;
    private String searchId;
    GlobalSearchInteractor.SearchCriteria currentRequest;

    @Override
    public void init(Void parameter) {
        interactor = new GlobalSearchInteractorImpl();
    }

    public void initialize(Void parameter) {
        init(parameter);
    }

    @Override
    public void attachView(GlobalSearchView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void startSearch(final String keyword, String type, List<String> sharedInBinders,
                            List<String> sharedByUsers, GlobalSearchInteractor.DateRange dateRange, final boolean isLoadMore) {
        if (!isLoadMore) {
            page = 0;
            interactor.cancelSearch(searchId);
            searchId = UUID.randomUUID().toString();
            currentRequest = new GlobalSearchInteractor.SearchCriteria(searchId);
            currentRequest.category(type);
            if (view != null) {
                view.showProgress();
            }
        }

        // A load-more call made before any fresh search gets a criteria built here with the
        // current searchId.
        if (currentRequest == null) {
            currentRequest = new GlobalSearchInteractor.SearchCriteria(searchId);
            currentRequest.category(type);
        }
        currentRequest.keyword(keyword);
        currentRequest.startIndex(page);

        // Ids are joined with a trailing comma, so ["b1","b2"] becomes "b1,b2,". A null or empty
        // list adds no filter.
        String boardIds = "";
        if (sharedInBinders != null && sharedInBinders.size() > 0) {
            for (String bid : sharedInBinders) {
                boardIds += bid + ",";
            }
            currentRequest.addFilter("board_id", boardIds);
        }

        String creators = "";
        if (sharedByUsers != null && sharedByUsers.size() > 0) {
            for (String uid : sharedByUsers) {
                creators += uid + ",";
            }
            currentRequest.addFilter("creator", creators);
        }

        if (dateRange != null) {
            currentRequest.dateRange(dateRange);
        }

        interactor.search(currentRequest, new ResultCallback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                if (result == null) return;

                if (view != null) {
                    view.hideProgress();
                }
                //Keep the exist page, if no new result still.
                page += result.getItems().size();
                if (view == null) return;

                if (isLoadMore) {
                    view.showErrorMessage(keyword);
                    view.showMoreResults(result.getItems());
                } else {
                    view.showErrorMessage(keyword);
                    view.showResults(result.getItems());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed load-more keeps the existing list; only a failed fresh search shows the
                // empty state.
                if (view != null) {
                    view.hideProgress();
                    if (!isLoadMore)
                        view.showNoResults();
                }
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + message);
            }
        });
    }
}
