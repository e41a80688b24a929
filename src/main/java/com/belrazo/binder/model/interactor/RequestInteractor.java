package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the interactors that send one core request per call: builds the requests, hands each
 * response to a ResultCallback, keeps list subscriptions, and turns list rows into entities cached
 * by id, so listeners get the objects they already hold.
 */
abstract class RequestInteractor {
    private static final String TAG = "RequestInteractor";

    /**
     * Makes the result of a successful response from its data (null when the response has none).
     */
    interface Parser<T> {
        T parse(ResponseData data);
    }

    /**
     * Makes the entity of a list row from its id.
     */
    interface Maker<E> {
        E make(String id);
    }

    protected final ApiClient client = SessionManager.getApiClient();

    protected Request newRequest(String type, String objectId, String itemId) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (objectId != null) {
            req.setObjectId(objectId);
        }
        if (itemId != null) {
            req.setItemId(itemId);
        }
        return req;
    }

    /**
     * Sends the request; success completes the callback with what the parser makes of the data
     * (null without a parser), any other final status reports the error.
     */
    protected <T> void send(Request req, final ResultCallback<T> callback, final Parser<T> parser) {
        Log.i(TAG, "send(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                complete(response, callback, parser);
            }
        });
    }

    protected void send(Request req, ResultCallback<Void> callback) {
        send(req, callback, null);
    }

    static <T> void complete(Response response, ResultCallback<T> callback, Parser<T> parser) {
        if (callback == null) {
            // The parser still runs: it fills the interactor's cache, which later pushes are sorted against.
            if (response.isSuccess() && parser != null) {
                parser.parse(response.getData());
            }
            return;
        }
        if (response.isSuccess()) {
            callback.onCompleted(parser == null ? null : parser.parse(response.getData()));
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reports an argument the request cannot be built without, and tells whether it is missing.
     */
    static boolean missing(Object arg, String name, ResultCallback<?> callback) {
        if (arg != null && !"".equals(arg)) {
            return false;
        }
        Log.w(TAG, "<{}> must not be empty", name);
        if (callback != null) {
            callback.onError(400, "<" + name + "> must not be empty");
        }
        return true;
    }

    /**
     * Sends a list request as a subscription: the listener's onExecute gets the whole list,
     * onResponse each later change. Returns the request id to unsubscribe with.
     */
    protected String subscribe(Request req, ApiClient.SubscribeListener listener) {
        req.setLongRequest(true);
        client.registerSubscribeListener(req.getRequestId(), listener);
        Log.i(TAG, "subscribe(), req={}", req);
        client.sendLongRequest(req);
        return req.getRequestId();
    }

    protected void unsubscribe(String requestId) {
        if (requestId != null) {
            client.unregisterLongRequest(requestId);
        }
    }

    protected Request listRequest(String objectId, String itemId, String property) {
        Request req = newRequest("RETRIEVE_LIST", objectId, itemId);
        req.addDataItem("property", property);
        return req;
    }

    static List<ResponseData> rows(ResponseData data, String property) {
        List<ResponseData> rows = data == null ? null : data.getDataList(property);
        return rows == null ? Collections.<ResponseData>emptyList() : rows;
    }

    static String firstId(ResponseData data, String key) {
        return data == null ? null : data.getString(key);
    }

    /**
     * The entities of a whole list, in the list's order; new ids are made and cached.
     */
    static <E> List<E> entities(List<ResponseData> rows, Map<String, E> cache, Maker<E> maker) {
        List<E> result = new ArrayList<>();
        for (ResponseData row : rows) {
            String id = row.getString("id");
            E entity = cache.get(id);
            if (entity == null) {
                entity = maker.make(id);
                cache.put(id, entity);
            }
            result.add(entity);
        }
        return result;
    }

    /**
     * Sorts the rows of a pushed change by operation. ADD makes and caches unknown ids, UPDATE of
     * an unknown id is dropped, DELETE removes the id from the cache.
     */
    static <E> void sortRows(List<ResponseData> rows, Map<String, E> cache, Maker<E> maker,
                             Collection<E> added, Collection<E> updated, Collection<E> deleted) {
        for (ResponseData row : rows) {
            String id = row.getString("id");
            String operation = row.getString("operation");
            if ("ADD".equals(operation)) {
                E entity = cache.get(id);
                if (entity == null) {
                    entity = maker.make(id);
                    cache.put(id, entity);
                }
                added.add(entity);
            } else if ("UPDATE".equals(operation)) {
                E entity = cache.get(id);
                if (entity != null) {
                    updated.add(entity);
                }
            } else if ("DELETE".equals(operation)) {
                E entity = cache.remove(id);
                if (entity != null) {
                    deleted.add(entity);
                }
            }
        }
    }

    static <E extends EntityBase> E entity(E entity, String objectId, String id) {
        entity.setObjectId(objectId);
        entity.setId(id);
        return entity;
    }
}
