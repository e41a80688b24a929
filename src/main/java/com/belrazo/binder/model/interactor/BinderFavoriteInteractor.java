/*
 * Maps favorites-list responses to Feed objects and keeps them in the inherited favoritesById
 * cache, so one id always resolves to the same Feed object across full loads and incremental
 * pushes. onRetrieveFavoritesResponse builds the complete list in response order and reports it to
 * the caller's callback. onFavoritesUpdated applies ADD, UPDATE and DELETE operations to the cache
 * and then reports each non-empty group to the shared listener, in the order added, updated,
 * removed.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BinderFavoriteInteractor extends FavoriteFeedInteractor {
    private static final String TAG = "BinderFavoriteInteractor";

    @Override
    protected void onRetrieveFavoritesResponse(Response res, ResultCallback<List<Feed>> callback) {
        // A null response returns without calling the callback, so the caller gets neither
        // completion nor error.
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (res.getStatus() == Response.ResponseStatus.SUCCESS) {
            // Success with no data or an empty favorites list still completes, with an empty list.
            List<Feed> favorites = new ArrayList<>();
            ResponseData resp = res.getData();
            if (resp != null) {
                List<ResponseData> rds = resp.getDataList("favorites");
                if (rds != null && !rds.isEmpty()) {
                    for (ResponseData rd : rds) {
                        String id = rd.getString("id");
                        // Reusing the cached Feed keeps object identity: loading id "a" twice
                        // yields the same instance both times.
                        Feed favorite = favoritesById.get(id);
                        if (favorite == null) {
                            favorite = new Feed();
                            favorite.setObjectId(entity.getObjectId());
                            favorite.setId(id);
                            favoritesById.put(id, favorite);
                        }
                        favorites.add(favorite);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(favorites);
            }
        } else {
            if (callback != null) {
                callback.onError(res.getErrorCode(), res.getErrorMessage());
            }
        }
    }

    @Override
    protected void onFavoritesUpdated(Response res) {
        // Each list is created only when an operation of its kind occurs, which is why the
        // listener checks below test for null first.
        List<Feed> addList = null;
        List<Feed> delList = null;
        List<Feed> updateList = null;
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }
        // Non-success pushes are ignored entirely; no listener method is called.
        if (res.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData resp = res.getData();
            if (resp != null) {
                List<ResponseData> rds = resp.getDataList("favorites");
                if (rds != null && !rds.isEmpty()) {
                    for (ResponseData rd : rds) {
                        String id = rd.getString("id");
                        String op = rd.getString("operation");
                        // An ADD for an id already cached reuses that Feed and still reports it as
                        // added.
                        if ("ADD".equals(op)) {
                            Feed favorite = favoritesById.get(id);
                            if (favorite == null) {
                                favorite = new Feed();
                                favorite.setObjectId(entity.getObjectId());
                                favorite.setId(id);
                                favoritesById.put(id, favorite);
                            }
                            if (addList == null) {
                                addList = new ArrayList<>();
                            }
                            addList.add(favorite);
                        } else if ("UPDATE".equals(op)) {
                            Feed favorite = favoritesById.get(id);
                            if (favorite != null) {
                                if (updateList == null) {
                                    updateList = new ArrayList<>();
                                }
                                updateList.add(favorite);
                            }
                        } else if ("DELETE".equals(op)) {
                            // Removal and lookup happen in one step; a DELETE for an id that is
                            // not cached reports nothing. Operation names other than these three
                            // are ignored.
                            Feed favorite = favoritesById.remove(id);
                            if (favorite != null) {
                                if (delList == null) {
                                    delList = new ArrayList<>();
                                }
                                delList.add(favorite);
                            }
                        }

                    }
                }
            }
            // Example: the batch [ADD x, DELETE x, UPDATE z (not cached)] leaves x out of the
            // cache, then calls onFeedsLoaded([x]) and onFeedsRemoved([x]), and makes no update
            // call.
            if (listener != null) {
                if (addList != null && !addList.isEmpty()) {
                    listener.onFeedsLoaded(addList);
                }
                if (updateList != null && !updateList.isEmpty()) {
                    listener.onFeedsUpdated(updateList);
                }
                if (delList != null && !delList.isEmpty()) {
                    listener.onFeedsRemoved(delList);
                }
            }
        }
    }
}
