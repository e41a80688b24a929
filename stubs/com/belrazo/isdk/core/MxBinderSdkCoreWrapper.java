package com.belrazo.isdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response.ResponseStatus;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native core library (libmxisdkcore) and the backend server behind it. It keeps
 * the server's data as an in-memory object store, values addressed by (objectId, itemId, key), with
 * the user and org from backend-seed.json beside this file, and answers requests through a table
 * from request type to handler: lists (RETRIEVE_LIST, whose long form pushes ADD/UPDATE/DELETE rows
 * to the subscriber), property reads, creates, updates and deletes of list items, sign-in and
 * sign-up, and the state subscriptions BinderSdkImpl keeps. A list is the string list stored at
 * (objectId, parent item or "", property); its items live at (objectId, itemId, key).
 * Answers to plain requests arrive on the main looper, as the native core's callbacks would; long
 * and synchronous requests are answered at once. One backend is kept per cache folder, so the
 * data outlives an SDK restart in the same app folder. The org's subscription is unpaid
 * (GROUP_EXPIRED_SUBSCRIPTION, 300) unless a test calls setSubscriptionStatus.
 */
public class MxBinderSdkCoreWrapper implements MxCoreSdk {
    private static final String TAG = "MxBinderSdkCoreWrapper";

    private static final Map<String, Backend> BACKENDS = new HashMap<>();
    private static int subscriptionStatus = 300;

    private static final String NETWORK = "NETWORK";
    private static final String USER_STATE = "USER_STATE";
    private static final String GROUP_STATE = "GROUP_STATE";
    private static final String EVENTS = "EVENTS";

    /**
     * Answers one request (as its JSON) with the response JSON, or throws Refused.
     */
    private interface RequestHandler {
        JSONObject handle(JSONObject request) throws JSONException, Refused;
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The server side: the object store, the users with their passwords, the signed-in user.
     */
    private static final class Backend {
        final Map<String, Map<String, Object>> items = new HashMap<>();
        final List<JSONObject> users = new ArrayList<>();
        String orgId;
        String userId;
        int nextId;

        Map<String, Object> item(String objectId, String itemId) {
            String k = objectId + '\n' + (itemId == null ? "" : itemId);
            Map<String, Object> values = items.get(k);
            if (values == null) {
                values = new HashMap<>();
                items.put(k, values);
            }
            return values;
        }

        Object get(String objectId, String itemId, String key) {
            Map<String, Object> values = items.get(objectId + '\n' + (itemId == null ? "" : itemId));
            return values == null ? null : values.get(key);
        }

        @SuppressWarnings("unchecked")
        List<String> list(String objectId, String parentId, String property) {
            Map<String, Object> parent = item(objectId, parentId);
            Object list = parent.get(property);
            if (!(list instanceof List)) {
                list = new ArrayList<String>();
                parent.put(property, list);
            }
            return (List<String>) list;
        }

        JSONObject findUser(String email, String phoneNumber) {
            for (JSONObject user : users) {
                if ((!isEmpty(email) && email.equalsIgnoreCase(user.optString("email")))
                        || (!isEmpty(phoneNumber) && phoneNumber.equals(user.optString("phone_number")))) {
                    return user;
                }
            }
            return null;
        }

        void addUser(JSONObject user) throws JSONException {
            users.add(user);
            Map<String, Object> profile = item(user.getString("id"), "");
            for (Iterator<String> it = user.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!"password".equals(key)) {
                    profile.put(key, user.get(key));
                }
            }
            profile.put("user_id", user.getString("id"));
            list(orgId, "", "members").add(user.getString("id"));
        }
    }

    private final Map<String, RequestHandler> handlers = new HashMap<>();
    private final Map<String, CoreResponseListener> listeners = new ConcurrentHashMap<>();
    /** Open long requests: request id to its topic (a list key or an event kind). */
    private final Map<String, String> subscriptions = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Backend backend;
    private boolean networkUp = true;
    private CoreListener coreListener;
    private CoreStateCallback coreStateCallback;

    public MxBinderSdkCoreWrapper() {
        for (String type : new String[]{"app_background", "enter_foreground", "SAVE_CACHE", "UPLOAD_CRASH_REPORT_FILE",
                "UPDATE_DEVICE_TOKEN", "UPDATE_DEVICE_TOKEN_BY_ACCOUNT"}) {
            handlers.put(type, req -> ok(null));
        }
        handlers.put("SUBSCIBE_NETWORK_STATE", req -> subscribe(req, NETWORK));
        handlers.put("SUBSCRIBE_USER_STATE", req -> subscribe(req, USER_STATE));
        handlers.put("SUBSCRIBE_GROUP_STATE", req -> subscribe(req, GROUP_STATE));
        handlers.put("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", req -> subscribe(req, EVENTS));
        handlers.put("SUBSCIBE_GCM_PUSH_NOTIFICATION", req -> subscribe(req, EVENTS));
        for (String type : new String[]{"UNSUBSCRIBE_GROUP_STATE", "UNSUBSCIBE_GCM_PUSH_NOTIFICATION",
                "UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS"}) {
            handlers.put(type, this::unsubscribe);
        }
        handlers.put("RETRIEVE_LIST", this::retrieveList);
        handlers.put("RETRIEVE_PROPERTY", this::retrieveProperty);
        creates("CREATE_TODO", "todos", "todo_id");
        creates("CREATE_CATEGORY", "categories", "category_id");
        creates("USER_CREATE_CALL_LOG", "call_logs", "call_log_id");
        handlers.put("UPDATE_CATEGORY", req -> update(req, req.optString("item_id")));
        handlers.put("USER_UPDATE_CALL_LOG", req -> update(req, req.optString("item_id")));
        handlers.put("DELETE_CATEGORY", req -> delete(req, req.getJSONObject("data").optString("category_id")));
        handlers.put("LOGIN", this::login);
        handlers.put("SIGN_UP", this::signUp);
        handlers.put("LOGOUT", this::logout);
        handlers.put("ADD_ACCOUNT", this::addAccount);
        handlers.put("LIST_ACCOUNT", req -> listOf("", "", "accounts", null));
    }

    /**
     * Sets the subscription status the org reports (100 normal, 200 canceled, 300 expired). Only
     * a test's own call sets it.
     */
    public static synchronized void setSubscriptionStatus(int status) {
        subscriptionStatus = status;
        for (Backend b : BACKENDS.values()) {
            b.item(b.orgId, "").put("subscription_status", status);
        }
    }

    /**
     * The subscription status the org reports (BackendWebServer's /group answers it too).
     */
    static synchronized int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    @Override
    public boolean init(Context context, BinderSdkConfig config) {
        String folder = config == null || config.cachePath == null ? "" : config.cachePath;
        synchronized (MxBinderSdkCoreWrapper.class) {
            backend = BACKENDS.get(folder);
            if (backend == null) {
                try {
                    backend = seed();
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "init: seed unreadable", e);
                    return false;
                }
                BACKENDS.put(folder, backend);
            }
        }
        return true;
    }

    private static Backend seed() throws IOException, JSONException {
        InputStream in = MxBinderSdkCoreWrapper.class.getResourceAsStream("backend-seed.json");
        if (in == null) {
            throw new IOException("backend-seed.json missing");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Backend b = new Backend();
        JSONObject org = json.getJSONObject("org");
        b.orgId = org.getString("id");
        Map<String, Object> orgValues = b.item(b.orgId, "");
        orgValues.put("name", org.getString("name"));
        orgValues.put("subscription_status", subscriptionStatus);
        JSONArray users = json.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            b.addUser(users.getJSONObject(i));
        }
        // Seeded store values: "store": {objectId: {itemId: {key: value}}}, a JSON array being a list of ids.
        JSONObject store = json.optJSONObject("store");
        for (Iterator<String> objects = store == null ? null : store.keys(); objects != null && objects.hasNext(); ) {
            String objectId = objects.next();
            JSONObject objectItems = store.getJSONObject(objectId);
            for (Iterator<String> items = objectItems.keys(); items.hasNext(); ) {
                String itemId = items.next();
                putAll(b.item(objectId, itemId), objectItems.getJSONObject(itemId));
            }
        }
        return b;
    }

    @Override
    public void cleanup() {
        listeners.clear();
        synchronized (this) {
            subscriptions.clear();
        }
    }

    @Override
    public void registerResponseListener(String requestId, CoreResponseListener listener) {
        listeners.put(requestId, listener);
    }

    @Override
    public void unregisterRequest(String requestId) {
        listeners.remove(requestId);
        synchronized (this) {
            subscriptions.remove(requestId);
        }
    }

    /**
     * Long and synchronous requests get their answer as the direct result. Any other request is
     * acknowledged as PENDING and answered on the main looper through its response listener.
     */
    @Override
    public CoreResult sendRequest(Request request, boolean isSync) {
        JSONObject response;
        boolean longRequest = false;
        try {
            JSONObject req = new JSONObject(request.toString());
            longRequest = req.optBoolean("long_request");
            response = answer(req);
        } catch (JSONException e) {
            response = error(400, "malformed request: " + e.getMessage());
        }
        String requestId = request.getRequestId();
        put(response, "request_id", requestId);
        Log.d(TAG, "sendRequest: {} -> {}", request, response);
        ResponseStatus status = ResponseStatus.valueOf(response.optString("status"));
        if (isSync || longRequest || status == ResponseStatus.PENDING) {
            return new CoreResult(status, response.toString());
        }
        post(requestId, response);
        JSONObject ack = new JSONObject();
        put(ack, "status", "PENDING");
        put(ack, "request_id", requestId);
        return new CoreResult(ResponseStatus.PENDING, ack.toString());
    }

    private JSONObject answer(JSONObject req) throws JSONException {
        RequestHandler handler = handlers.get(req.getString("type"));
        if (backend == null) {
            return error(500, "core not initialized");
        }
        if (handler == null) {
            return error(400, "request type not supported: " + req.getString("type"));
        }
        try {
            synchronized (backend) {
                return handler.handle(req);
            }
        } catch (Refused e) {
            return error(e.code, e.getMessage());
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    private void post(final String requestId, JSONObject response) {
        final String json = response.toString();
        mainHandler.post(() -> {
            CoreResponseListener listener = listeners.get(requestId);
            if (listener != null) {
                listener.onResponse(json, requestId);
            }
        });
    }

    /**
     * Pushes data to every open long request on the topic.
     */
    private void push(String topic, JSONObject data) throws JSONException {
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> e : subscriptions.entrySet()) {
                if (e.getValue().equals(topic)) {
                    ids.add(e.getKey());
                }
            }
        }
        for (String id : ids) {
            JSONObject push = ok(data);
            push.put("request_id", id);
            post(id, push);
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("status", "SUCCESS");
        response.put("data", data == null ? new JSONObject() : data);
        return response;
    }

    private static JSONObject error(int code, String message) {
        JSONObject response = new JSONObject();
        put(response, "status", code == 404 ? "NOT_FOUND" : "ERROR");
        put(response, "error_code", code);
        put(response, "error_message", message);
        return response;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String listKey(String objectId, String parentId, String property) {
        return objectId + '/' + (parentId == null ? "" : parentId) + '/' + property;
    }

    // ---- state subscriptions

    private JSONObject subscribe(JSONObject req, String topic) throws JSONException {
        synchronized (this) {
            subscriptions.put(req.getString("request_id"), topic);
        }
        JSONObject first = stateOf(topic);
        if (first != null) {
            JSONObject push = ok(first);
            push.put("request_id", req.getString("request_id"));
            post(req.getString("request_id"), push);
        }
        JSONObject pending = new JSONObject();
        pending.put("status", "PENDING");
        return pending;
    }

    /**
     * The current state a topic reports, or null when it has none to report.
     */
    private JSONObject stateOf(String topic) throws JSONException {
        JSONObject data = new JSONObject();
        if (NETWORK.equals(topic)) {
            data.put("state", networkUp ? "NETWORK_STATE_CONNECTED" : "NETWORK_STATE_DISCONNECTED");
            data.put("ERROR_CODE", 0);
            data.put("ERROR_CODE_TYPE", 0);
        } else if (USER_STATE.equals(topic)) {
            data.put("state", backend.userId == null ? "USER_STATE_NONE" : "USER_STATE_ONLINE");
            data.putOpt("user_id", backend.userId);
            data.put("detail_code", 0);
        } else if (GROUP_STATE.equals(topic) && backend.userId != null) {
            data.put("org_id", backend.orgId);
            data.put("org_name", backend.get(backend.orgId, "", "name"));
        } else {
            return null;
        }
        return data;
    }

    private JSONObject unsubscribe(JSONObject req) throws JSONException {
        synchronized (this) {
            subscriptions.remove(req.getString("request_id"));
        }
        return ok(null);
    }

    // ---- lists, properties, creates, updates, deletes

    private JSONObject retrieveList(JSONObject req) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        String objectId = req.optString("object_id");
        String parentId = req.optString("item_id");
        String property = data.getString("property");
        if (req.optBoolean("long_request")) {
            synchronized (this) {
                subscriptions.put(req.getString("request_id"), listKey(objectId, parentId, property));
            }
        }
        return listOf(objectId, parentId, property, data.optJSONArray("properties"));
    }

    /**
     * The list as rows {id, and each requested property of the item}.
     */
    private JSONObject listOf(String objectId, String parentId, String property, JSONArray properties)
            throws JSONException {
        JSONArray rows = new JSONArray();
        for (String id : backend.list(objectId, parentId, property)) {
            JSONObject row = new JSONObject();
            row.put("id", id);
            for (int i = 0; properties != null && i < properties.length(); i++) {
                row.putOpt(properties.getString(i), toJson(backend.get(objectId, id, properties.getString(i))));
            }
            rows.put(row);
        }
        JSONObject data = new JSONObject();
        data.put(property, rows);
        return ok(data);
    }

    private JSONObject retrieveProperty(JSONObject req) throws JSONException {
        JSONArray names = req.getJSONObject("data").getJSONArray("properties");
        JSONObject data = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            data.putOpt(names.getString(i), toJson(backend.get(req.optString("object_id"), req.optString("item_id"),
                    names.getString(i))));
        }
        return ok(data);
    }

    private void creates(String type, final String property, final String idKey) {
        handlers.put(type, req -> {
            String objectId = req.optString("object_id");
            String id = createItem(objectId, req.optString("folder_id"), property, idKey, req.getJSONObject("data"));
            JSONObject data = new JSONObject();
            data.put(idKey, id);
            return ok(data);
        });
    }

    /**
     * Stores a new item with the sent values, adds it to the list and pushes the ADD.
     */
    private String createItem(String objectId, String parentId, String property, String idKey, JSONObject values)
            throws JSONException {
        String id = idKey.replace("_id", "") + "-" + (++backend.nextId);
        Map<String, Object> item = backend.item(objectId, id);
        putAll(item, values);
        item.put("created_time", System.currentTimeMillis());
        backend.list(objectId, parentId, property).add(id);
        pushRow(listKey(objectId, parentId, property), property, id, "ADD");
        return id;
    }

    private JSONObject update(JSONObject req, String itemId) throws JSONException, Refused {
        String objectId = req.optString("object_id");
        if (backend.items.get(objectId + '\n' + itemId) == null) {
            throw new Refused(404, "no such item: " + itemId);
        }
        putAll(backend.item(objectId, itemId), req.getJSONObject("data"));
        for (String[] list : listsHolding(objectId, itemId)) {
            pushRow(listKey(objectId, list[0], list[1]), list[1], itemId, "UPDATE");
        }
        return ok(null);
    }

    private JSONObject delete(JSONObject req, String itemId) throws JSONException, Refused {
        String objectId = req.optString("object_id");
        List<String[]> lists = listsHolding(objectId, itemId);
        if (lists.isEmpty()) {
            throw new Refused(404, "no such item: " + itemId);
        }
        for (String[] list : lists) {
            backend.list(objectId, list[0], list[1]).remove(itemId);
            pushRow(listKey(objectId, list[0], list[1]), list[1], itemId, "DELETE");
        }
        backend.items.remove(objectId + '\n' + itemId);
        return ok(null);
    }

    /**
     * The lists of the object that hold the item, as {parentId, property}.
     */
    private List<String[]> listsHolding(String objectId, String itemId) {
        List<String[]> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            if (!e.getKey().startsWith(objectId + '\n')) {
                continue;
            }
            for (Map.Entry<String, Object> value : e.getValue().entrySet()) {
                if (value.getValue() instanceof List && ((List<?>) value.getValue()).contains(itemId)) {
                    found.add(new String[]{e.getKey().substring(objectId.length() + 1), value.getKey()});
                }
            }
        }
        return found;
    }

    private void pushRow(String topic, String property, String id, String operation) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("operation", operation);
        JSONObject data = new JSONObject();
        data.put(property, new JSONArray().put(row));
        push(topic, data);
    }

    private static void putAll(Map<String, Object> item, JSONObject values) throws JSONException {
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = values.get(key);
            if (value instanceof JSONArray) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).getString(i));
                }
                value = list;
            } else if (value instanceof JSONObject) {
                value = value.toString();
            }
            item.put(key, value == JSONObject.NULL ? null : value);
        }
    }

    private static Object toJson(Object value) {
        return value instanceof List ? new JSONArray((List<?>) value) : value;
    }

    // ---- sign-in, sign-up, accounts

    private JSONObject checkCredentials(JSONObject data) throws Refused {
        JSONObject user = backend.findUser(data.optString("email"), data.optString("phone_number"));
        if (user == null || !user.optString("password").equals(data.optString("password"))) {
            throw new Refused(401, "incorrect email, phone number or password");
        }
        return user;
    }

    /**
     * LOGIN(email or phone_number, password): signs the user in; the state subscriptions then
     * report the user online and the org.
     */
    private JSONObject login(JSONObject req) throws JSONException, Refused {
        return signIn(checkCredentials(req.getJSONObject("data")).getString("id"));
    }

    /**
     * Signs the user in, tells the state subscriptions, and answers {user_id}.
     */
    private JSONObject signIn(String userId) throws JSONException {
        backend.userId = userId;
        push(USER_STATE, stateOf(USER_STATE));
        push(GROUP_STATE, stateOf(GROUP_STATE));
        JSONObject data = new JSONObject();
        data.put("user_id", userId);
        return ok(data);
    }

    /**
     * SIGN_UP(email or phone_number, password, first_name, last_name): adds the user to the org
     * and signs in; an email or phone number already taken is refused.
     */
    private JSONObject signUp(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        if (isEmpty(data.optString("password"))
                || (isEmpty(data.optString("email")) && isEmpty(data.optString("phone_number")))) {
            throw new Refused(400, "email or phone number and password needed");
        }
        if (backend.findUser(data.optString("email"), data.optString("phone_number")) != null) {
            throw new Refused(409, "user already exists");
        }
        JSONObject user = new JSONObject(data.toString());
        user.put("id", "user-" + (++backend.nextId));
        user.put("user_type", 0);
        backend.addUser(user);
        return signIn(user.getString("id"));
    }

    private JSONObject logout(JSONObject req) throws JSONException {
        backend.userId = null;
        push(USER_STATE, stateOf(USER_STATE));
        return ok(null);
    }

    /**
     * ADD_ACCOUNT(domain, email or phone_number, password): checks the credentials and adds an
     * account of that user to the device's account list.
     */
    private JSONObject addAccount(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        JSONObject user = checkCredentials(data);
        JSONObject values = new JSONObject();
        values.put("user_id", user.getString("id"));
        values.putOpt("domain", data.opt("domain"));
        JSONObject result = new JSONObject();
        result.put("account_id", createItem("", "", "accounts", "account_id", values));
        return ok(result);
    }

    // ---- settings and store reads

    @Override
    public void setProxy(boolean enabled, boolean httpEnabled, boolean socket5Enabled, boolean httpsEnabled,
            boolean isSuccessed, int tryCounts, String proxy, int port, boolean authentication, String name,
            String pass) {
        Log.d(TAG, "setProxy: enabled={}, proxy={}:{}", enabled, proxy, port);
    }

    /**
     * Type 0 (none) takes the connection down, any other brings it up; the change is pushed.
     */
    @Override
    public void setNetworkType(int networkType) {
        boolean up = networkType != 0;
        boolean changed = up != networkUp;
        networkUp = up;
        if (changed && backend != null) {
            try {
                push(NETWORK, stateOf(NETWORK));
            } catch (JSONException e) {
                Log.e(TAG, "setNetworkType", e);
            }
        }
    }

    @Override
    public void setCoreListener(CoreListener listener) {
        this.coreListener = listener;
    }

    @Override
    public void setCoreStateCallback(CoreStateCallback callback) {
        this.coreStateCallback = callback;
    }

    private Object read(String objectId, String itemId, String key) {
        if (backend == null) {
            return null;
        }
        synchronized (backend) {
            return backend.get(objectId, itemId, key);
        }
    }

    @Override
    public String getStringValue(String objectId, String itemId, String key) {
        Object value = toJson(read(objectId, itemId, key));
        return value == null ? null : value.toString();
    }

    @Override
    public int getIntValue(String objectId, String itemId, String key) {
        return (int) getLongValue(objectId, itemId, key);
    }

    @Override
    public long getLongValue(String objectId, String itemId, String key) {
        Object value = read(objectId, itemId, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean getBooleanValue(String objectId, String itemId, String key) {
        Object value = read(objectId, itemId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).longValue() != 0 : "true".equals(value);
    }

    @Override
    public ArrayList<String> getStringList(String objectId, String itemId, String key) {
        Object value = read(objectId, itemId, key);
        if (!(value instanceof List)) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (Object o : (List<?>) value) {
            list.add(String.valueOf(o));
        }
        return list;
    }
}
