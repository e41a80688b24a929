/*
 * Keeps a user's categories in step with the server through ApiClient requests. fetchCategories
 * opens one subscription: its first response goes to the caller's callback, and its pushed
 * notifications update the categoriesById cache and are reported to the listener set by
 * setListener. Create, rename, delete and assign are one-shot requests whose results come only
 * through their callbacks, and they leave the cache untouched, which changes only on subscription
 * traffic. cleanup ends the subscription and drops the listener but keeps the cache.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Category;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CategoryInteractorImpl implements CategoryInteractor {
    private static final String TAG = "CategoryInteractorImpl";

    /**
     * Taken from SessionManager at construction; its getUserId supplies the objectId of every
     * request sent here and the owner of each Category built here.
     */
    private ApiClient sdkClient;

    /**
     * Id of the live category subscription, or null when there is none; set by fetchCategories and
     * cleared by cancelCategorySubscription.
     */
    private String requestId;

    private CategoryListener listener;
    /**
     * Maps each id to one Category instance that later responses update in place. Only a DELETE
     * notification removes an entry; cleanup keeps them.
     */
    private Map<String, Category> categoriesById;

    public CategoryInteractorImpl() {
        sdkClient = SessionManager.getApiClient();
        categoriesById = new HashMap<String, Category>();
    }

    @Override
    public void createCategory2(String title, final ResultCallback<Category> callback) {
        // A name rejected by StringUtils.isEmpty throws IllegalArgumentException before any request is built,
        // and the callback is never called.
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        // Callbacks may be null throughout this class, in which case the result is dropped.
        Request request = new Request("CREATE_CATEGORY");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setObjectId(sdkClient.getUserId());
        request.addDataItem("category_name", title);

        Log.d(TAG, "createCategory(), req={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    // On success with no data the callback receives null; otherwise it gets a
                    // Category holding only the returned category_id and the user id. It is not
                    // put into categoriesById, so it joins the cache only when the subscription
                    // lists that id.
                    Category category = null;
                    if (data != null) {
                        String catId  = data.getString("category_id");
                        category = new Category();
                        category.setId(catId);
                        category.setObjectId(sdkClient.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(category);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Turns the subscription's first response into the list for the fetchCategories callback. A
     * null response is only logged and the callback is not called. On success, missing data or a
     * missing categories list yields an empty list rather than an error.
     */
    private void handleCategoriesResponse2(Response response, ResultCallback<List<Category>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCategoriesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Category> categories = new ArrayList<Category>();

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> categoRespD = data.getDataList("categories");
                if (categoRespD != null) {
                    for (ResponseData d: categoRespD) {
                        String catId =  d.getString("id");
                        // boards_count is stored as the category sequence, so a category reported
                        // with 3 boards gets sequence 3; the int cast keeps only the low 32 bits
                        // of the long.
                        int boardsCount = (int)d.getLong("boards_count");
                        // An id already cached keeps its existing instance, which takes
                        // boards_count from this response like a newly seen id.
                        Category category = categoriesById.get(catId);
                        if (category == null) {
                            category = new Category();
                            category.setId(catId);
                            category.setObjectId(sdkClient.getUserId());

                            categoriesById.put(catId, category);
                        }
                        category.setSequence(boardsCount);

                        categories.add(category);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(categories);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies pushed notifications to the cache, grouped by operation. A null or failed response
     * reaches no listener. Entries whose operation is not ADD, UPDATE or DELETE are skipped.
     */
    private void handleCategoriesUpdate2(Response response) {
        if (response == null) {
            Log.w(TAG, "handleCategoriesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Category> updatedCategories = new ArrayList<Category>();
            List<Category> addedCategories = new ArrayList<Category>();
            List<Category> deletedCategories = new ArrayList<Category>();

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> categoRespD = data.getDataList("categories");
                if (categoRespD != null) {
                    for (ResponseData d: categoRespD) {
                        String id =  d.getString("id");
                        int boardsCount = (int)d.getLong("boards_count");
                        String operation = d.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached keeps the old instance without
                            // taking the new boards_count, yet is still reported as added.
                            Category category = categoriesById.get(id);
                            if (category == null) {
                                category = new Category();
                                category.setId(id);
                                category.setObjectId(sdkClient.getUserId());
                                category.setSequence(boardsCount);

                                categoriesById.put(id, category);
                            }
                            addedCategories.add(category);
                        } else if ("UPDATE".equals(operation)) {
                            Category category = categoriesById.get(id);
                            // An UPDATE for an id missing from the cache is dropped and not
                            // reported.
                            if (category != null) {
                                category.setSequence(boardsCount);
                                updatedCategories.add(category);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both evicts and returns the entry, so a DELETE for an unknown
                            // id reports nothing.
                            Category category = categoriesById.remove(id);
                            if (category != null) {
                                deletedCategories.add(category);
                            }
                        }
                    }
                }
            }

            // The cache changes even with no listener set. With one set, lists go out as added,
            // then updated, then deleted, each only when non-empty. Example: ADD of new id a with
            // boards_count 2, UPDATE of cached b with 5 and DELETE of uncached c give
            // onCategoriesAdded([a, sequence 2]) and onCategoriesUpdated([b, sequence 5]) with no
            // delete call.
            if (listener != null) {
                if (!addedCategories.isEmpty()) {
                    listener.onCategoriesAdded(addedCategories);
                }
                if (!updatedCategories.isEmpty()) {
                    listener.onCategoriesUpdated(updatedCategories);
                }
                if (!deletedCategories.isEmpty()) {
                    listener.onCategoriesDeleted(deletedCategories);
                }
            }
        }
    }

    /**
     * Clearing the id after unsubscribing makes a second call do nothing.
     */
    private void cancelCategorySubscription() {
        if (!StringUtils.isEmpty(requestId)) {
            sdkClient.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void deleteCategory2(Category cat, final ResultCallback<Void> callback) {
        if (cat == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        // Success only calls back with null; the cached entry stays until the subscription pushes
        // a DELETE for this id.
        Request request = new Request("DELETE_CATEGORY");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setObjectId(sdkClient.getUserId());
        request.addDataItem("category_id", cat.getId());

        Log.d(TAG, "deleteCategory(), req={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchCategories(final ResultCallback<List<Category>> callback) {
        // Ending the previous subscription first leaves at most one live subscription, tracked by
        // requestId.
        cancelCategorySubscription();

        Request request = new Request("RETRIEVE_LIST");
        String uuid = UUID.randomUUID().toString();
        this.requestId = uuid;
        // The listener is registered under the same id the request carries, before subscribe is
        // sent.
        sdkClient.setSubscribeListener(uuid, new ApiClient.SubscribeListener() {
            // Initial response to the subscription
            @Override
            public void onExecute(Response response, final String id) {
                handleCategoriesResponse2(response, callback);
            }

            // Pushed updates of the subscription
            @Override
            public void onNotification(Response response, final String id) {
                handleCategoriesUpdate2(response);
            }

            // Plain responses for this id are handled like pushed notifications.
            public void onResponse(Response response, final String id) {
                onNotification(response, id);
            }
        });

        request.setRequestId(this.requestId);
        request.setObjectId(sdkClient.getUserId());
        request.setSubscribe(true);
        // Asks for the categories along with each one's boards_count, which both handlers read.
        request.addDataItem("property", "categories");
        request.addDataItem("properties", Arrays.asList("boards_count"));

        Log.d(TAG, "subscribeCategories(), req={}", request);

        sdkClient.subscribe(request);
    }

    @Override
    public void assignBoardToCategory(UserBinder board, Category cat,
                              final ResultCallback<Void> callback) {

        // The board goes in as the item id and the category as category_id; the cache is not
        // changed here.
        if (board == null || cat == null) {
            throw new IllegalArgumentException("<binder> or <category> must not be null!");
        }
        Request request = new Request("ASSIGN_BOARD_TO_CATEGORY");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setItemId(board.getId());
        request.setObjectId(sdkClient.getUserId());
        request.addDataItem("category_id", cat.getId());

        Log.d(TAG, "assignToCategory(), req={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateCategory2(Category cat, String name, final ResultCallback<Void> callback) {
        // The category id goes in as the item id and the new name as category_name; the cached
        // Category is not renamed here.
        if (cat == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        Request request = new Request("UPDATE_CATEGORY");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setItemId(cat.getId());
        request.setObjectId(sdkClient.getUserId());
        request.addDataItem("category_name", name);

        Log.d(TAG, "updateCategory(), req={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setListener(CategoryListener listener) {
        // Notifications arriving while this is null still update the cache but are not reported.
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        // categoriesById is kept, so a later fetchCategories reuses the same Category instances.
        cancelCategorySubscription();
        this.listener = null;
    }
}
