package com.belrazo.core;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps one list property of a core object (RETRIEVE_LIST as a long request) as a collection of
 * entities. The first answer fills the collection through parseBoards; later pushes (rows with an
 * ADD/UPDATE/DELETE operation) go through applyBoardChanges, and the listeners hear what changed.
 */
public abstract class EntitySync<T> {
    private static final String TAG = "EntitySync";

    protected final ApiClient apiClient;
    protected final String objectId;
    protected final String userId;
    protected final Collection<T> entities = new ArrayList<>();
    private final String property;
    private final Collection<CollectionListener<T>> listeners = new CopyOnWriteArraySet<>();
    private String requestId;

    protected EntitySync(ApiClient apiClient, String objectId, String property) {
        this.apiClient = apiClient;
        this.objectId = objectId;
        this.userId = apiClient.getUserId();
        this.property = property;
    }

    /**
     * Builds the entities of the first, complete answer.
     */
    protected abstract Collection<T> parseBoards(Collection<ResponseData> responses);

    /**
     * Applies pushed rows to entities and sorts the touched entities into the three collections.
     */
    protected abstract void applyBoardChanges(Collection<ResponseData> responses, Collection<T> added,
                                              Collection<T> updated, Collection<T> deleted);

    /**
     * Adds the request's parameters; subclasses add their own after these.
     */
    protected void addContactParams(Request req) {
        req.addDataItem("property", property);
    }

    /**
     * Sends the subscription; CoreSdk calls it once the sync is built.
     */
    void start() {
        if (requestId != null) {
            return;
        }
        requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.setLongRequest(true);
        addContactParams(req);
        apiClient.registerSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String reqId) {
                List<ResponseData> rows = rowsOf(response);
                if (rows == null) {
                    Log.w(TAG, "retrieve {} failed, code={}", property, response.getErrorCode());
                    return;
                }
                Collection<T> parsed = parseBoards(rows);
                entities.clear();
                entities.addAll(parsed);
                Log.d(TAG, "retrieve {}: count={}", property, entities.size());
                if (!parsed.isEmpty()) {
                    for (CollectionListener<T> listener : listeners) {
                        listener.onAdded(parsed);
                    }
                }
            }

            @Override
            public void onResponse(Response response, String reqId) {
                List<ResponseData> rows = rowsOf(response);
                if (rows == null) {
                    return;
                }
                Collection<T> added = new ArrayList<>();
                Collection<T> updated = new ArrayList<>();
                Collection<T> deleted = new ArrayList<>();
                applyBoardChanges(rows, added, updated, deleted);
                for (CollectionListener<T> listener : listeners) {
                    if (!deleted.isEmpty()) listener.onDeleted(deleted);
                    if (!updated.isEmpty()) listener.onUpdated(updated);
                    if (!added.isEmpty()) listener.onAdded(added);
                }
            }
        });
        apiClient.sendLongRequest(req);
    }

    private List<ResponseData> rowsOf(Response response) {
        if (!response.isSuccess()) {
            return null;
        }
        ResponseData data = response.getData();
        List<ResponseData> rows = data == null ? null : data.getDataList(property);
        return rows == null ? Collections.<ResponseData>emptyList() : rows;
    }

    /**
     * Ends the subscription and drops the entities.
     */
    protected void reset() {
        if (requestId != null) {
            apiClient.unregisterLongRequest(requestId);
            requestId = null;
        }
        entities.clear();
    }

    /**
     * A copy of the entities held now.
     */
    public List<T> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addCollectionListener(CollectionListener<T> listener) {
        listeners.add(listener);
    }

    public void removeCollectionListener(CollectionListener<T> listener) {
        listeners.remove(listener);
    }
}
