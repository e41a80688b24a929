/*
 * Tracks the agent devices of one owner object and forwards agent commands to them through the
 * session's ApiClient. retrieveMemberBinders must run first to record the owner and the change
 * listener, because retrieveBinders and the load and update handlers read the owner's object id.
 * retrieveBinders opens a subscription: its first result fills agentsById and goes to the
 * callback, and its later pushes change the same map and are reported to the listener as added,
 * updated and removed agents. The other methods send one-off agent requests keyed by an id plus an
 * object id, and cleanup ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.User2;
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

import org.apache.commons.lang3.StringUtils;

public class AgentInteractorImpl implements BinderInteractor {
    private static final String TAG = "AgentInteractorImpl";
    /**
     * Static and mutable, so every instance sees the same value; it is empty until assigned.
     */
    public static String defaultLabel = "";
    /**
     * Captured once at construction and used for every request and subscription of this instance.
     */
    private ApiClient client;
    /**
     * Agent cache keyed by agent id. The initial load and ADD pushes fill it, DELETE pushes remove
     * entries, and it is never cleared.
     */
    private Map<String, AgentDevice> agentsById;
    /**
     * May be null; pushes then still change the cache but are not reported.
     */
    private BinderListListener listener;
    /**
     * Owner recorded by retrieveMemberBinders; its object id is stamped on every cached agent and
     * on the subscribe request.
     */
    private User2 binder;
    /**
     * Id of the open agents subscription, or null when none is open; the local requestId variables
     * in the other methods are separate per-request ids.
     */
    private String requestId;

    public AgentInteractorImpl() {
        this.agentsById = new HashMap<>();
        this.client = SessionManager.getApiClient();
    }

    /**
     * On SUCCESS, turns each agent row into an AgentDevice tagged with the owner's object id and
     * puts it in the cache, replacing any entry with the same id. A null response is only logged,
     * and the callback is not called.
     */
    private void onAgentsLoaded(Response response, ResultCallback<List<AgentDevice>> callback) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> agenList = data.getList("agents");
                if (agenList != null) {
                    for (ResponseData row : agenList) {
                        String id = row.getString("id");
                        AgentDevice entity = new AgentDevice();
                        entity.setId(id);
                        entity.setObjectId(binder.getObjectId());
                        agentsById.put(id, entity);
                    }
                }
            }
            // The callback also fires when data or the agents list is missing. It gets a copy of
            // every cached agent, including those from earlier loads.
            if (callback != null) {
                ArrayList<AgentDevice> list = new ArrayList<>(agentsById.values());
                callback.onCompleted(list);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    // Applies the ADD/UPDATE/DELETE changes pushed on the agents subscription.
    private void onAgentsUpdated(Response response) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        // A push that is not a success is ignored, and no one is notified.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<AgentDevice> updated = new ArrayList<>();
            List<AgentDevice> added = new ArrayList<>();
            List<AgentDevice> deleted = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> agenList = data.getList("agents");
                if (agenList != null) {
                    for (ResponseData row : agenList) {
                        String id = row.getString("id");
                        String operation = row.getString("operation");
                        // ADD reuses an agent that is already cached and still reports it as
                        // added. For example, ADD for a cached id a1 puts the existing a1 in added
                        // and creates no new entry.
                        if ("ADD".equals(operation)) {
                            AgentDevice item = agentsById.get(id);
                            if (item == null) {
                                item = new AgentDevice();
                                item.setId(id);
                                item.setObjectId(binder.getObjectId());
                                agentsById.put(id, item);
                            }
                            added.add(item);
                        } else if ("UPDATE".equals(operation)) {
                            AgentDevice item = agentsById.get(id);
                            if (item != null) {
                                updated.add(item);
                            }
                        } else if ("DELETE".equals(operation)) {
                            AgentDevice item = agentsById.remove(id);
                            if (item != null) {
                                deleted.add(item);
                            }
                        }
                    }
                }
                // Listener calls happen only when data is present, in the fixed order added,
                // updated, removed, and each is skipped when its list is empty. ADD a1 followed by
                // DELETE a1 in one push reports a1 both as added and as removed.
                if (listener != null) {
                    if (!added.isEmpty()) {
                        listener.onBindersAdded(added);
                    }
                    if (!updated.isEmpty()) {
                        listener.onBindersUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        listener.onBindersRemoved(deleted);
                    }
                }
            }
        }
    }

    /**
     * Clearing the id after unsubscribing makes a second call do nothing.
     */
    private void unsubscribeAgents() {
        if (!StringUtils.isEmpty(requestId)) {
            client.unsubscribe(requestId);
            requestId = null;
        }
    }

    /**
     * Sends a folder listing for the agent and, on success, hands the same agent back to the
     * listener without reading the response content. A null agent is only logged, and the listener
     * is not called.
     */
    @Override
    public void downloadBinder(AgentDevice binder, BinderDownloadListener listener) {
        if (binder == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        Request request = new Request("AGENT_REQUEST_LIST_FOLDER");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setItemId(binder.getId());
        request.setObjectId(binder.getObjectId());
        Log.i(TAG, "listAgentRootFolder(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onBinderDownloaded(binder);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public String getBinderId() {
        return defaultLabel;
    }

    /**
     * Only ends the subscription; the cached agents, the owner and the listener stay in place.
     */
    @Override
    public void cleanup() {
        unsubscribeAgents();
    }

    /**
     * Asks the agent to upload the entry into the board given by boardId. A null agent or entry,
     * or an empty boardId, returns early without calling the callback.
     */
    @Override
    public void addDocumentToBinder(AgentDevice agentDevice, FileEntry entry, String boardId, ResultCallback<Void> callback) {
        if (agentDevice == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(boardId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }
        Request request = new Request("AGENT_REQUEST_UPLOAD_RESOURCE");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setItemId(agentDevice.getId());
        request.setObjectId(agentDevice.getObjectId());
        request.addParam("board_id", boardId);
        request.addParam("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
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

    /**
     * Only records the owner and the listener and sends nothing. It must come before
     * retrieveBinders, which reads the owner's object id.
     */
    @Override
    public void retrieveMemberBinders(User2 user, BinderListListener listener) {
        this.binder = user;
        this.listener = listener;
    }

    /**
     * Lists the folder named by the entry's id and object id and, on success, reports the same
     * entry back unchanged.
     */
    @Override
    public void downloadDocument(FileEntry entry, DocumentDownloadListener listener) {
        if (entry == null) {
            Log.w(TAG, "<entry> cannot be null!");
            return;
        }
        Request request = new Request("AGENT_REQUEST_LIST_FOLDER");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setItemId(entry.getId());
        request.setObjectId(entry.getObjectId());
        Log.i(TAG, "listFolder(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onDocumentDownloaded(entry);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier subscription: the old one is ended first, then a new id is generated
     * and stored so that cleanup can end this one.
     */
    @Override
    public void retrieveBinders(ResultCallback<List<AgentDevice>> callback) {
        unsubscribeAgents();
        Request request = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before subscribe is called, so it is in
        // place for any response that carries that id.
        client.addSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                onAgentsLoaded(response, callback);
            }

            @Override
            public void onUpdated(Response response, String requestId) {
                onAgentsUpdated(response);
            }

            // Not marked @Override; when it is called, the response is handled as an update push.
            public void onResponse(Response response, String requestId) {
                onUpdated(response, requestId);
            }
        });
        request.setRequestId(requestId);
        request.setObjectId(binder.getObjectId());
        request.setSubscribe(true);
        request.addParam("property", "agents");
        Log.i(TAG, "subscribeAgents(), req={}", request);
        client.subscribe(request);
    }

    @Override
    public void removeBinder(AgentDevice agentDevice) {

    }

    /**
     * Sends the given name as the agent's passcode. The empty-name check runs before the null
     * check, and the response is only logged, so the caller learns nothing of success or failure.
     */
    @Override
    public void renameBinder(AgentDevice agentDevice, String name) {
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<passcode> cannot be empty!");
            return;
        }
        if (agentDevice == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        Request request = new Request("AGENT_REQUEST_SET_PASSCODE");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setItemId(agentDevice.getId());
        request.setObjectId(agentDevice.getObjectId());
        request.addParam("passcode", name);
        Log.i(TAG, "setPasscode(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                Log.i(TAG, "setPasscode(), response={}", response);
            }
        });
    }
}
