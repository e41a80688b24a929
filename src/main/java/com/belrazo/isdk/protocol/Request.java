package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the core: a type, an id that its responses carry back, the addressed object (and
 * item inside it), data items, options and flags. toString() is the JSON the core reads.
 */
public class Request {
    private final String type;
    private String requestId;
    private String objectId;
    private String itemId;
    private String folderId;
    private final JSONObject data = new JSONObject();
    private final JSONArray options = new JSONArray();
    private boolean longRequest;
    private boolean selfOwned;
    private boolean requireAck;
    private boolean local;
    private boolean boardLoaded;
    private boolean waitResponse;

    public Request(String type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * The object addressed: a user, board or org object id.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setTargetId(String objectId) {
        setObjectId(objectId);
    }

    public void setUserId(String objectId) {
        setObjectId(objectId);
    }

    public void setBinderId(String objectId) {
        setObjectId(objectId);
    }

    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    /**
     * The item inside the object: a file, todo, team, page...
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setEntityId(String itemId) {
        setItemId(itemId);
    }

    public void setId(String itemId) {
        setItemId(itemId);
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Adds a data item. The value is a String, Boolean, number, a List or array (sent as a JSON
     * array) or a JSONObject/JSONArray.
     */
    public void addDataItem(String key, Object value) {
        try {
            data.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public void addArgument(String key, Object value) {
        addDataItem(key, value);
    }

    public void addArg(String key, Object value) {
        addDataItem(key, value);
    }

    public void putBoolean(String key, boolean value) {
        addDataItem(key, value);
    }

    public void addParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void putParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void setParam(String key, Object value) {
        addDataItem(key, value);
    }

    public void addParameter(String key, Object value) {
        addDataItem(key, value);
    }

    public void put(String key, Object value) {
        addDataItem(key, value);
    }

    /**
     * Adds an option: a flag that is set when named.
     */
    public void addOption(String option) {
        options.put(option);
    }

    /**
     * Marks a long request: a subscription whose changes are pushed until it is unregistered.
     */
    public void setLongRequest(boolean longRequest) {
        this.longRequest = longRequest;
    }

    public void setSubscribe(boolean subscribe) {
        setLongRequest(subscribe);
    }

    public void setSelfOwned(boolean selfOwned) {
        this.selfOwned = selfOwned;
    }

    /**
     * Asks the core to acknowledge with an in-progress response before the final one; the
     * callback then receives that progress too (see isProgressNeeded).
     */
    public void setRequireAck(boolean requireAck) {
        this.requireAck = requireAck;
    }

    public boolean isProgressNeeded() {
        return requireAck;
    }

    /**
     * Sends the request to a local (not yet synced) object.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setBoardLoaded(boolean boardLoaded) {
        this.boardLoaded = boardLoaded;
    }

    /**
     * Asks the core to answer even where it would otherwise only update its store.
     */
    public void setWaitResponse(boolean waitResponse) {
        this.waitResponse = waitResponse;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("request_id", requestId);
            json.putOpt("object_id", objectId);
            json.putOpt("item_id", itemId);
            json.putOpt("folder_id", folderId);
            json.put("data", data);
            json.put("options", options);
            json.put("long_request", longRequest);
            json.put("self_owned", selfOwned);
            json.put("require_ack", requireAck);
            json.put("local", local);
            json.put("board_loaded", boardLoaded);
            json.put("wait_response", waitResponse);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
