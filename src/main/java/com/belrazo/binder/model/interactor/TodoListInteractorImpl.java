package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.util.TodoEntityFactory;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.MeetSettingsEntity;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The TodoListInteractor interface implementation for todos
 */
public class TodoListInteractorImpl implements TodoListInteractor {
    private static final String TAG = "TodoListInteractorImpl";

    private Board binder;
    private BinderListener listener;
    private ApiClient client;
    private Map<String, TodoItem> todoMap = new HashMap<>();
    /**
     * Id of the active subscription, or null when none is open.
     */
    private String requestId;

    public TodoListInteractorImpl() {
        client = SessionManager.getApiClient();
    }

    private void handleCreateResponse(Response response, ResultCallback<TodoItem2> callback) {
        EntityBase item = null;
        ResponseData data = response.getData();
        if (data != null) {
            String todoId = data.getString("todo_id");
            item = new TodoItem2();
            item.setId(todoId);
            item.setObjectId(binder.getObjectId());
        }

        if (callback != null) {
            callback.onCompleted((TodoItem2) item);
        }
    }

    private void handleTodoListResponse(Response response, ResultCallback<List<TodoItem>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<TodoItem> list = new ArrayList<>();
            // The ids are returned in response order; a null array produces an empty list rather
            // than an error.
            String[] ids = response.getStringArray("data");
            if (ids != null) {
                for (String id : ids) {
                    TodoItem item = todoMap.get(id);
                    if (item == null) {
                        String type = client.getPropertyValue(binder.getObjectId(), id, "todo_type");
                        item = TodoEntityFactory.forType(type);
                        ((EntityBase) item).setId(id);
                        ((EntityBase) item).setObjectId(binder.getObjectId());
                        todoMap.put(id, item);
                    }
                    list.add(item);
                }
            }
            if (callback != null) {
                callback.onCompleted(list);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Failed notifications are dropped without reaching the listener. Operations other than ADD,
     * UPDATE and DELETE are ignored.
     */
    private void handleTodoUpdates(Response response) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<TodoItem> adds = null;
            List<TodoItem> updates = null;
            List<TodoItem> removes = null;
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> changeList = data.getDataList("todos");
                if (changeList != null) {
                    for (ResponseData itemData : changeList) {
                        String id = itemData.getString("id");
                        // The type is looked up for every change entry, but only the ADD branch
                        // uses it.
                        String type = client.getPropertyValue(binder.getObjectId(), id, "todo_type");
                        String operation = itemData.getString("operation");
                        if ("ADD".equals(operation)) {
                            TodoItem item = todoMap.get(id);
                            if (item == null) {
                                item = TodoEntityFactory.forType(type);
                                ((EntityBase) item).setId(id);
                                ((EntityBase) item).setObjectId(binder.getObjectId());
                                todoMap.put(id, item);
                            }

                            if (adds == null) {
                                adds = new ArrayList<>();
                            }
                            adds.add(item);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id that is not cached is not reported, because
                            // there is no instance to hand out.
                            TodoItem item = todoMap.get(id);
                            if (item != null) {
                                if (updates == null) {
                                    updates = new ArrayList<>();
                                }
                                updates.add(item);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removing the item from the cache before reporting it keeps a later
                            // ADD for the same id from reusing the deleted instance; a DELETE for
                            // an unknown id is dropped.
                            TodoItem item = todoMap.remove(id);
                            if (item != null) {
                                if (removes == null) {
                                    removes = new ArrayList<>();
                                }
                                removes.add(item);
                            }
                        }
                    }
                }
            }

            // The listener gets at most one call per kind, always in the order added, changed,
            // removed, and empty kinds are skipped. For example, ADD a, UPDATE uncached b and
            // DELETE cached c give onBindersAdded([a]) and onBindersRemoved([c]) only.
            if (listener != null) {
                if (adds != null && !adds.isEmpty()) {
                    listener.onBindersAdded(adds);
                }
                if (updates != null && !updates.isEmpty()) {
                    listener.onBindersChanged(updates);
                }
                if (removes != null && !removes.isEmpty()) {
                    listener.onBindersRemoved(removes);
                }
            }
        }
    }

    private void unsubscribe() {
        // Clearing requestId makes repeated calls no-ops, so cleanup and loadBinders can both call
        // this freely.
        if (!StringUtils.isEmpty(requestId)) {
            client.unregisterLongRequest(requestId);
            requestId = null;
        }
    }

    @Override
    public void loadBinders(final ResultCallback<List<TodoItem>> callback) {
        // Drops any earlier subscription so only one stream of notifications feeds the listener.
        unsubscribe();

        Request req = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the new requestId before the subscribe request is sent.
        client.registerSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String reqId) {
                handleTodoListResponse(response, callback);
            }

            // Forwards to the initial-response handler, so either entry point delivers the list to
            // the callback.
            public void onExecute(Response response, String reqId) {
                onSubscribeResponse(response, reqId);
            }

            @Override
            public void onNotification(Response response, String reqId) {
                handleTodoUpdates(response);
            }

            // Forwards to the notification handler, so these responses are treated as change
            // batches.
            public void onResponse(Response response, String reqId) {
                onNotification(response, reqId);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "todos");

        Log.i(TAG, "subscribe(), req={}", req);
        client.subscribe(req);
    }

    @Override
    public void loadArchivedBinders(final ResultCallback<List<TodoItem>> callback) {
        // This is the same list request without subscribing, so it answers once, stores no
        // requestId and leaves any open subscription untouched.
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("property", "todos");

        Log.i(TAG, "retrieveAllTodoList(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                handleTodoListResponse(response, callback);
            }
        });
    }

    @Override
    public void reorderBinders(TodoItem src, TodoItem target, final ResultCallback<Void> callback) {
        if (src == null) {
            Log.w(TAG, "moveTodo(), <todo> cannot be null");
            return;
        }

        Request req = new Request("BOARD_REORDER_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("src_todo", src.getId());
        // With no target, the request carries only src_todo and no before_todo position.
        if (target != null) {
            req.addParam("before_todo", target.getId());
        }

        Log.i(TAG, "moveTodo(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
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
    public void cleanup() {
        unsubscribe();
        listener = null;
    }

    @Override
    public void observeBinder(Board binder, BinderListener listener) {
        // A MeetSettingsEntity is still accepted; the only effect is the warning.
        if (binder instanceof MeetSettingsEntity) {
            Log.w(TAG, "init: inner binder not support offline!");
        }

        // Only stores the board and listener; nothing is loaded until loadBinders or
        // loadArchivedBinders runs.
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    @Deprecated
    public void createBinder(String name, String description, List<String> mentionedUserIds, final ResultCallback<TodoItem2> callback) {
        // A null or empty name throws at once, before any request is built.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        Request req = new Request("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addParam("name", name);
        // Optional parameters are omitted entirely when empty rather than sent as blank values.
        if (!StringUtils.isEmpty(description)) {
            req.addParam("note", description);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "createTodo(), req={}", req);
        // Failures are reported from the inline callback, and success is handled from the returned
        // response, so the two paths do not both complete the callback.
        Response response = client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
                if (response.getStatus() != Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
        if (response.isSuccess()) {
            handleCreateResponse(response, callback);
        }
    }
}
