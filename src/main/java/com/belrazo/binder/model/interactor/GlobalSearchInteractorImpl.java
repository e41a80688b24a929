/*
 * Runs global searches and clears their server-side cache through the session's API client. search
 * serializes the criteria into a GLOBAL_SEARCH request, and handleSearchResults turns the response
 * into a SearchResult holding one SearchItem per result entry. Building an instance also starts
 * loading the user's contacts and team list through two interactors whose results are only logged,
 * and cleanup releases both.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {

    private static final String TAG = "GlobalSearchInteractorImpl";

    private ApiClient sdk;

    private ContactInteractor contactInteractor;
    private TeamListInteractor teamInteractor;

    public GlobalSearchInteractorImpl() {
        sdk = SessionManager.getApiClient();

        new HashMap<>();
        // Loading begins as soon as the object exists, so the interactors it creates must later be
        // released through cleanup.
        loadContactsAndTeams();
    }

    private void handleSearchResults(Response response, ResultCallback<SearchResult> callback) {
        // A null response is reported as error 500 so the caller still hears back.
        if (response == null) {
            Log.w(TAG, "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError(500, "search failed");
            }
            return;
        }

        // A success with no data still completes, with an empty SearchResult.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            SearchResult sr = new SearchResult();
            ResponseData result = response.getData();
            if (result != null) {
                sr.setErrorMessage(result.getString("sequence"));
                sr.setErrorCode(result.getInt("count"));
                List<ResponseData> dataList = result.getList("result");
                if (dataList != null) {
                    for (ResponseData data : dataList) {
                        SearchItem item = new SearchItem();
                        // Optional keys are copied only when present, leaving the item's defaults
                        // otherwise; item_type is read for every entry.
                        if (data.has("board_id")) {
                            item.setBoardId(data.getString("board_id"));
                        }

                        if (data.has("userboard_id")) {
                            item.setUserBoardId(data.getString("userboard_id"));
                        }

                        if (data.has("item_object_id")) {
                            // The item_object_id value is stored as the team id and item_id as the
                            // title.
                            item.setTeamId(data.getString("item_object_id"));
                        }

                        if (data.has("item_id")) {
                            item.setTitle(data.getString("item_id"));
                        }

                        if (data.has("feed_sequence")) {
                            item.setFeedSequence(data.getLong("feed_sequence"));
                        }

                        item.setType(data.getString("item_type"));

                        sr.addItem(item);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(sr);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Each block creates its own interactor. Both interactors are kept so that cleanup can
     * release them.
     */
    private void loadContactsAndTeams() {

        // retrieve the user's contacts
        {
            contactInteractor = new ContactManager();
            // The contact interactor needs the API client before it can load; null is passed as
            // the second setup argument.
            contactInteractor.setup(SessionManager.getApiClient(), null);
            contactInteractor.loadContacts(new ResultCallback<Collection<SimpleUser>>() {
                @Override
                public void onCompleted(Collection<SimpleUser> contacts) {
                    Log.i(TAG, "retrieveContacts(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveContacts(), errorCode={}, message={}", errorCode, message);
                }
            });
        }

        // retrieve the user's team list.
        {
            teamInteractor = new TeamListInteractorImpl();
            teamInteractor.subscribe3(new ResultCallback<Collection<Team>>() {
                @Override
                public void onCompleted(Collection<Team> teams) {
                    Log.i(TAG, "retrieveTeams: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveTeams(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void search(SearchCriteria sc, final ResultCallback<SearchResult> callback) {
        Log.d(TAG, "search: criteria={}", sc);

        // gather the request param from criteria.
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("GLOBAL_SEARCH");
        req.setRequestId(requestId);
        // The request targets the signed-in user's object, and the criteria travel as JSON under
        // params.
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("params", sc.toJson());
        Log.d(TAG, "search: req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void cancelSearch(String criteriaId) {
        Log.d(TAG, "clearCache: criteriaId={}", criteriaId);
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(requestId);
        // With an empty id the clear request is sent without a sequence parameter.
        if (!TextUtils.isEmpty(criteriaId)) {
            req.addParam("sequence", criteriaId);
        }
        Log.d(TAG, "clearCache: req={}", req);

        // The response is ignored, so callers learn nothing about whether the clear worked.
        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
            }
        });
    }

    @Override
    public void cleanup() {
        if (contactInteractor != null) {
            contactInteractor.cleanup();
        }
        if (teamInteractor != null) {
            teamInteractor.cleanup();
        }
    }
}
