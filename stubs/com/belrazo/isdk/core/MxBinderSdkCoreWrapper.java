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
import java.util.LinkedHashSet;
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
    /** The backend the last started core serves (the one a user of the app is talking to). */
    private static Backend current;
    private static int subscriptionStatus = 300;

    private static final String NETWORK = "NETWORK";
    private static final String USER_STATE = "USER_STATE";
    private static final String GROUP_STATE = "GROUP_STATE";
    private static final String EVENTS = "EVENTS";
    private static final String PRESENCE = "PRESENCE";
    private static final String AUDIT = "AUDIT";
    private static final String MEET_STATUS = "MEET_STATUS/";
    /** How long a call rings its callee (the ring screen's time) before its caller hears it was not answered. */
    private static final long RING_MS = 30 * 1000;
    /** The org subscription of an org (SUBSCRIBE_GROUP), by the org's id. */
    private static final String GROUP = "GROUP:";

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
        /** Verification codes sent, by email or phone number; tokens issued (change-password, QR, access) to user ids. */
        final Map<String, String> codes = new HashMap<>();
        final Map<String, String> tokens = new HashMap<>();
        /** The signed-in user of each site (domain): a multi-account core keeps one session per site. */
        final Map<String, String> sessions = new HashMap<>();
        /** The org settings (group_tags, {name: value}) of the "desk" site's org. */
        String deskTags;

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
            profile.put("org_id", orgId);
            keepName(profile);
            item(orgId, user.getString("id")).putAll(profile);
            list(orgId, "", "members").add(user.getString("id"));
        }

        /** A user's full name (name), the first and last name joined, kept with them. */
        static void keepName(Map<String, Object> profile) {
            Object first = profile.get("first_name");
            Object last = profile.get("last_name");
            String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            if (!name.isEmpty()) {
                profile.put("name", name);
            }
        }
    }

    private final Map<String, RequestHandler> handlers = new HashMap<>();
    private final Map<String, CoreResponseListener> listeners = new ConcurrentHashMap<>();
    /** Open long requests: request id to its topic (a list key or an event kind). */
    private final Map<String, String> subscriptions = new LinkedHashMap<>();
    /** The long requests of a board's files that load pages too (option is_load_pages): they hear PAGE_CREATE rows. */
    private final java.util.Set<String> pageSubscriptions = new java.util.HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Backend backend;
    private boolean networkUp = true;
    private CoreListener coreListener;
    private CoreStateCallback coreStateCallback;
    /** The site the app set the core up for, in the app's base-domain form (its sign-ins' accounts). */
    private String domain;
    /** The core's own folder (the cache path it was set up with): files it makes for the app. */
    private java.io.File folder;
    /** The app's context: its content resolver reads an upload given as a content Uri. */
    private Context context;

    public MxBinderSdkCoreWrapper() {
        for (String type : new String[]{"app_background", "enter_foreground", "SAVE_CACHE", "UPLOAD_CRASH_REPORT_FILE",
                "UPDATE_DEVICE_TOKEN", "UPDATE_DEVICE_TOKEN_BY_ACCOUNT"}) {
            handlers.put(type, req -> ok(null));
        }
        handlers.put("SUBSCIBE_NETWORK_STATE", req -> subscribe(req, NETWORK));
        handlers.put("SUBSCRIBE_USER_STATE", req -> subscribe(req, USER_STATE));
        handlers.put("SUBSCRIBE_GROUP_STATE", req -> subscribe(req, GROUP_STATE));
        handlers.put("SUBSCRIBE_GROUP", req -> subscribe(req, GROUP + req.optString("object_id")));
        handlers.put("GET_DEFAULT_AVATAR", this::defaultAvatar);
        handlers.put("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", req -> subscribe(req, EVENTS));
        handlers.put("SUBSCIBE_GCM_PUSH_NOTIFICATION", req -> subscribe(req, EVENTS));
        for (String type : new String[]{"UNSUBSCRIBE_GROUP_STATE", "UNSUBSCRIBE_GROUP", "UNSUBSCIBE_GCM_PUSH_NOTIFICATION",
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
        handlers.put("QUERY_ACCOUNT_STATUS", req -> ok(null));
        handlers.put("READ_ORG_BY_ACCOUNT", req -> ok(new JSONObject().putOpt("org_id",
                backend.get(req.getJSONObject("data").optString("account_id"), "", "org_id"))));
        userHandlers();
        boardHandlers();
        coreHandlers();
        meetHandlers();
        pageHandlers();
        transactionHandlers();
        folderHandlers();
        homeHandlers();
        chatSettingsHandlers();
        profileHandlers();
        searchHandlers();
        pushTokenHandlers();
        meetInviteHandlers();
        chatHandlers();
        callLogAndLocalBoardHandlers();
    }

    /**
     * Sets the subscription status the org reports (100 normal, 200 canceled, 300 expired). Only
     * a test's own call sets it.
     */
    public static synchronized void setSubscriptionStatus(int status) {
        subscriptionStatus = status;
        for (Backend b : BACKENDS.values()) {
            b.item(b.orgId, "").put("subscription_status", status);
            orgUpdated(b);
        }
    }

    /** The org of the backend changed: its subscribers (SUBSCRIBE_GROUP) hear GROUP_UPDATED. */
    private static void orgUpdated(Backend b) {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                try {
                    client.push(GROUP + b.orgId, new JSONObject().put("event", new JSONArray().put(new JSONObject()
                            .put("name", "GROUP_UPDATED"))));
                } catch (JSONException e) {
                    Log.e(TAG, "orgUpdated", e);
                }
            }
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
        this.folder = folder.isEmpty() ? context.getCacheDir() : new java.io.File(folder);
        this.folder.mkdirs();
        this.context = context.getApplicationContext();
        domain = config == null ? null : config.domainUrl;
        if (domain != null && domain.startsWith("https://")) {
            // The app's base domain is the bare host:port that it puts https:// before.
            domain = domain.substring("https://".length());
        }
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
            current = backend;
            // The core on a site resumes that site's session (none: nobody is signed in).
            backend.userId = backend.sessions.get(String.valueOf(domain));
            if (String.valueOf(domain).endsWith("/desk")) {
                // the desk site's org sends its own settings (its quick links...)
                backend.item(backend.orgId, "").put("group_tags", backend.deskTags);
            } else if (!orgTags.isEmpty()) {
                // the org's settings a test set (setOrgTag)
                backend.item(backend.orgId, "").put("group_tags", new JSONObject(orgTags).toString());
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
        JSONObject deskTags = new JSONObject();
        JSONArray tags = json.getJSONObject("desk").getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            deskTags.put(tags.getJSONObject(i).getString("name"), tags.getJSONObject(i).getString("string_value"));
        }
        b.deskTags = deskTags.toString();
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
                Map<String, Object> values = b.item(objectId, itemId);
                putAll(values, objectItems.getJSONObject(itemId));
                // A seeded feed without a time is said at the seeding, within the board's history.
                if (values.containsKey("feed_sequence") && !values.containsKey("timestamp")) {
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("created_time", values.get("timestamp"));
                    values.put("updated_time", values.get("timestamp"));
                }
            }
        }
        // A seeded relation entry without a last-read time (accessed_time) has read what was said at the seeding.
        long seeding = System.currentTimeMillis() + 1;
        for (Map<String, Object> values : b.items.values()) {
            if (values.containsKey("is_relation") && values.containsKey("inner_board_id")) {
                values.putIfAbsent("accessed_time", seeding);
            }
        }
        // New ids ("<kind>-<n>") start above the seeded ones.
        for (String key : b.items.keySet()) {
            for (String id : key.split("\n")) {
                String n = id.substring(id.lastIndexOf('-') + 1);
                if (!n.isEmpty() && n.matches("\\d+")) {
                    b.nextId = Math.max(b.nextId, Integer.parseInt(n));
                }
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
     * Long and synchronous requests, and list reads of the org, get their answer as the direct result. Any other request is
     * acknowledged as PENDING and answered on the main looper through its response listener. A request that asks for
     * an acknowledgement (require_ack) has its answer's data in it (the ids of what it made: file_id); one that hands a
     * content to read (use_file_descriptor) then hears PENDING with data.fd, the content read, before its answer.
     */
    @Override
    public CoreResult sendRequest(Request request, boolean isSync) {
        JSONObject response;
        JSONObject req = null;
        boolean longRequest = false;
        try {
            req = new JSONObject(request.toString());
            // the org's lists are held by the core once a user signed in: read locally, answered at once
            longRequest = req.optBoolean("long_request") || backend != null && "RETRIEVE_LIST".equals(req.optString("type"))
                    && req.optString("object_id").equals(backend.orgId);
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
        JSONObject sent = req == null ? null : req.optJSONObject("data");
        if (sent != null && sent.optBoolean("use_file_descriptor") && status == ResponseStatus.SUCCESS) {
            JSONObject read = new JSONObject();
            put(read, "status", "PENDING");
            put(read, "request_id", requestId);
            put(read, "data", new JSONObject());
            put(read.optJSONObject("data"), "fd", sent.optString("path"));
            post(requestId, read);
        }
        post(requestId, response);
        JSONObject ack = new JSONObject();
        put(ack, "status", "PENDING");
        put(ack, "request_id", requestId);
        if (req != null && req.optBoolean("require_ack") && response.has("data")) {
            put(ack, "data", response.opt("data"));
        }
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
        push(topic, data, null);
    }

    /** Pushes the data to the subscribers of the topic (only those of the given request ids, when given). */
    private void push(String topic, JSONObject data, java.util.Set<String> only) throws JSONException {
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> e : subscriptions.entrySet()) {
                if (e.getValue().equals(topic) && (only == null || only.contains(e.getKey()))) {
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
            data.put("detail_code", backend.userId == null ? 0 : upgradeRequired ? 10 : dataUpgrading ? 11 : 0);
        } else if (GROUP_STATE.equals(topic) && backend.userId != null) {
            data.put("org_id", backend.orgId);
            data.put("org_name", backend.get(backend.orgId, "", "name"));
        } else if (topic.startsWith(GROUP)) {
            data.put("event", new JSONArray().put(new JSONObject().put("name", "GROUP_SUBSCRIBED")));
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

    /** The colours of the default avatars (dark enough for white initials over them). */
    private static final int[] AVATAR_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFF4511E, 0xFF00897B};

    /**
     * GET_DEFAULT_AVATAR(initials): the core's picture of a user without one, made once per initials in the core's
     * folder: a PNG of one solid disc in a colour picked by the initials, the initials on it in white; answers
     * {default_avatar: its path}.
     */
    private JSONObject defaultAvatar(JSONObject req) throws JSONException, Refused {
        String initials = req.getJSONObject("data").optString("initials");
        java.io.File file = new java.io.File(folder, "avatar-" + Integer.toHexString(initials.hashCode()) + ".png");
        if (!file.isFile()) {
            android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(AVATAR_COLORS[Math.abs(initials.hashCode() % AVATAR_COLORS.length)]);
            android.graphics.Canvas canvas = new android.graphics.Canvas(picture);
            canvas.drawCircle(48, 48, 48, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(40);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            canvas.drawText(initials.toUpperCase(), 48, 62, paint);
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new Refused(500, e.getMessage());
            }
        }
        return ok(new JSONObject().put("default_avatar", file.getPath()));
    }

    // ---- lists, properties, creates, updates, deletes

    private JSONObject retrieveList(JSONObject req) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        String objectId = req.optString("object_id");
        String parentId = req.optString("item_id");
        String property = data.getString("property");
        boolean loadPages = String.valueOf(req.optJSONArray("options")).contains("\"is_load_pages\"");
        if (req.optBoolean("long_request")) {
            synchronized (this) {
                subscriptions.put(req.getString("request_id"), listKey(objectId, parentId, property));
                if (loadPages) {
                    pageSubscriptions.add(req.getString("request_id"));
                }
            }
        }
        JSONObject answer = listOf(objectId, parentId, property, data.optJSONArray("properties"));
        JSONArray rows = answer.getJSONObject("data").getJSONArray(property);
        for (int i = 0; loadPages && i < rows.length(); i++) {
            // each file with its pages
            JSONArray pages = new JSONArray();
            for (String page : backend.list(objectId, rows.getJSONObject(i).getString("id"), "pages")) {
                pages.put(new JSONObject().put("id", page));
            }
            rows.getJSONObject(i).put("pages", pages);
        }
        return inWindow(answer, objectId, property, data);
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
            if ("reference_files".equals(property)) {
                // The kind of the referenced item: its own type name, else PAGE for a page (area-pages), else FILE.
                Object kind = backend.get(objectId, id, "type");
                row.putOpt("type", kind instanceof String ? kind : backend.get(objectId, id, "page_type") != null ? "PAGE" : "FILE");
            }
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
        item.put("updated_time", item.get("created_time"));
        backend.list(objectId, parentId, property).add(id);
        pushRow(listKey(objectId, parentId, property), property, id, "ADD");
        if ("pages".equals(property) && !isEmpty(parentId)) {
            // a file's new page, to the board's file subscribers that load pages
            push(listKey(objectId, "", "files"), new JSONObject().put("files", new JSONArray().put(new JSONObject()
                    .put("id", parentId).put("operation", "PAGE_CREATE").put("page_id", id))), pageSubscriptions);
        }
        return id;
    }

    private JSONObject update(JSONObject req, String itemId) throws JSONException, Refused {
        String objectId = req.optString("object_id");
        if (backend.items.get(objectId + '\n' + itemId) == null) {
            throw new Refused(404, "no such item: " + itemId);
        }
        putAll(backend.item(objectId, itemId), req.getJSONObject("data"));
        backend.item(objectId, itemId).put("updated_time", System.currentTimeMillis());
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
        return signInAccount(checkCredentials(req.getJSONObject("data")).getString("id"));
    }

    /**
     * Signs in a user who signed in with an account of theirs (not a guest): the sign-in is an
     * account of the device too (made at the first sign-in on this domain), logged in.
     */
    private JSONObject signInAccount(String userId) throws JSONException {
        JSONObject answer = signIn(userId);
        String accountId = accountOf(userId, domain);
        if (accountId == null) {
            JSONObject values = new JSONObject();
            values.putOpt("domain", domain);
            accountId = addAccountOf(userId, values);
        }
        backend.item(accountId, "").put("status", "LOGGED_IN");
        return answer;
    }

    /** The device's account of the user on the domain, or null. */
    private String accountOf(String userId, String accountDomain) {
        for (String accountId : backend.list("", "", "accounts")) {
            if (userId.equals(backend.get(accountId, "", "user_id"))
                    && String.valueOf(accountDomain).equals(String.valueOf(backend.get(accountId, "", "domain")))) {
                return accountId;
            }
        }
        return null;
    }

    /**
     * Adds an account of the user to the device's account list: its object holds the given values,
     * the user's id, org, email, phone number and type, and its status (logged in).
     */
    private String addAccountOf(String userId, JSONObject values) throws JSONException {
        String accountId = "account-" + (++backend.nextId);
        Map<String, Object> account = backend.item(accountId, "");
        putAll(account, values);
        for (String key : new String[]{"user_id", "org_id", "email", "phone_number", "user_type"}) {
            Object value = backend.get(userId, "", key);
            if (value != null) {
                account.put(key, value);
            }
        }
        account.put("status", "LOGGED_IN");
        account.put("created_time", System.currentTimeMillis());
        backend.list("", "", "accounts").add(accountId);
        pushRow(listKey("", "", "accounts"), "accounts", accountId, "ADD");
        return accountId;
    }

    /**
     * LOGOUT_ACCOUNT / DELETE_ACCOUNT(account_id): the account is logged out (deleted: also taken off
     * the list); when it is the signed-in user's, the session ends as with LOGOUT.
     */
    private JSONObject logoutAccount(JSONObject req, boolean delete) throws JSONException, Refused {
        String accountId = req.getJSONObject("data").optString("account_id");
        if (!backend.list("", "", "accounts").contains(accountId)) {
            throw new Refused(404, "no such account: " + accountId);
        }
        backend.item(accountId, "").put("status", "LOGGED_OUT");
        Object user = backend.get(accountId, "", "user_id");
        String site = String.valueOf(backend.get(accountId, "", "domain"));
        boolean signedIn = user != null && user.equals(backend.userId) && site.equals(String.valueOf(domain));
        if (user != null && user.equals(backend.sessions.get(site))) {
            backend.sessions.remove(site);
        }
        if (delete) {
            backend.list("", "", "accounts").remove(accountId);
            pushRow(listKey("", "", "accounts"), "accounts", accountId, "DELETE");
            backend.items.remove(accountId + '\n');
        }
        return signedIn ? logout(req) : ok(null);
    }

    /**
     * Signs the user in, tells the state subscriptions, and answers {user_id}.
     */
    private JSONObject signIn(String userId) throws JSONException {
        backend.userId = userId;
        backend.sessions.put(String.valueOf(domain), userId);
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
        String account = isEmpty(data.optString("email")) ? data.optString("phone_number") : data.optString("email");
        if (data.has("verification_code") && !data.optString("verification_code").equals(backend.codes.get(account))) {
            throw new Refused(2086, "invalid verification code");
        }
        if (data.has("token")) {
            return signUpInvited(data);
        }
        if (backend.findUser(data.optString("email"), data.optString("phone_number")) != null) {
            throw new Refused(409, "user already exists");
        }
        JSONObject user = new JSONObject(data.toString());
        user.remove("verification_code");
        user.remove("token");
        user.put("id", "user-" + (++backend.nextId));
        user.put("user_type", 0);
        backend.addUser(user);
        return signInAccount(user.getString("id"));
    }

    /**
     * SIGN_UP(token, password, names) from an invitation's sign-up link: the invited user (made by
     * INVITE_INTERNAL_USER) sets a password and becomes active.
     */
    private JSONObject signUpInvited(JSONObject data) throws JSONException, Refused {
        String userId = backend.tokens.get(data.optString("token"));
        JSONObject user = null;
        for (JSONObject u : backend.users) {
            user = u.optString("id").equals(userId) && u.optInt("status") == 10 ? u : user;
        }
        if (user == null) {
            throw new Refused(401, "invalid sign-up token");
        }
        backend.tokens.remove(data.optString("token"));
        user.put("password", data.optString("password"));
        user.put("status", 30);
        for (String key : new String[]{"first_name", "last_name", "title"}) {
            if (data.has(key)) {
                user.put(key, data.get(key));
                backend.item(userId, "").put(key, data.get(key));
            }
        }
        Backend.keepName(backend.item(userId, ""));
        backend.item(userId, "").put("status", 30);
        backend.item(backend.orgId, userId).put("status", 30);
        return signInAccount(userId);
    }

    private JSONObject logout(JSONObject req) throws JSONException {
        String accountId = backend.userId == null ? null : accountOf(backend.userId, domain);
        if (accountId != null) {
            backend.item(accountId, "").put("status", "LOGGED_OUT");
        }
        backend.userId = null;
        backend.sessions.remove(String.valueOf(domain));
        push(USER_STATE, stateOf(USER_STATE));
        return ok(null);
    }

    /**
     * ADD_ACCOUNT(domain, email or phone_number, password): checks the credentials and adds an
     * account of that user to the device's account list, signed in on that site (a later core on
     * the site resumes it).
     */
    private JSONObject addAccount(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        JSONObject user = checkCredentials(data);
        JSONObject values = new JSONObject();
        values.putOpt("domain", data.opt("domain"));
        JSONObject result = new JSONObject();
        result.put("account_id", addAccountOf(user.getString("id"), values));
        backend.sessions.put(String.valueOf(data.opt("domain")), user.getString("id"));
        return ok(result);
    }

    // ---- verification codes and passwords, the signed-in user's data, meets, contacts, presence, search,
    // org members, relations, plan caps

    private void userHandlers() {
        handlers.put("SEND_VERIFICATION_CODE", this::sendVerificationCode);
        handlers.put("VERIFY_CODE", this::verifyCode);
        handlers.put("RESET_PASSWORD", this::resetPassword);
        handlers.put("DECODE_EMAIL_TOKEN", req -> userAnswer(tokenUser(req.getJSONObject("data").optString("token"))));
        handlers.put("LOGIN_WITH_ACCESS_TOKEN", req -> signInAccount(tokenUser(req.getJSONObject("data").optString("access_token"))));
        handlers.put("READ_PASSWORD_RULE", req -> ok(storedObject(backend.orgId, "", "password_rule")));
        handlers.put("READ_SSO_OPTIONS", req -> ok(storedObject(backend.orgId, "", "sso_options")));
        handlers.put("READ_APP_CONFIG", req -> ok(storedObject(backend.orgId, "", "app_config")));
        handlers.put("GET_USER_CAP", req -> userCaps(req.optString("object_id")));
        handlers.put("GET_MEET_OWNER_USER_CAP", req -> userCaps(String.valueOf(backend.get(
                meetBoard(req.getJSONObject("data").optString("session_key")), "", "owner"))));
        creates("CONTACT_SUPPORT", "support_messages", "message_id");
        handlers.put("POST_USER_ACTIVITY", this::postActivity);
        creates("CREATE_USER_TAG", "tags", "tag_id");
        handlers.put("UPDATE_USER_TAG", req -> update(req, req.optString("item_id")));
        handlers.put("UPDATE_USER", req -> {
            JSONObject answer = update(req, "");
            Backend.keepName(backend.item(req.optString("object_id"), ""));
            return answer;
        });
        handlers.put("UPLOAD_USER_SIGNATURE", req -> setSignature(req, req.getJSONObject("data").optString("path")));
        handlers.put("DELETE_USER_SIGNATURE", req -> setSignature(req, ""));
        handlers.put("CREATE_QR_TOKEN", this::createQrToken);
        handlers.put("QUERY_QR_TOKEN", this::queryQrToken);
        handlers.put("GET_RESOURCE_PATH", req -> ok(new JSONObject().put("properties", new JSONObject().putOpt("resource_path",
                backend.get(req.optString("object_id"), req.optString("item_id"), req.getJSONObject("data").optString("resource_name"))))));
        handlers.put("SCHEDULE_MEET", this::scheduleMeet);
        handlers.put("USER_LOAD_DURATION_MEETINGS", req -> inWindow(listOf(req.optString("object_id"), "", "meets", null),
                req.optString("object_id"), "meets", req.getJSONObject("data")));
        handlers.put("DELETE_USERBOARD", req -> delete(req, req.getJSONObject("data").optString("userboard_id")));
        handlers.put("ADD_CONTACT", this::addContact);
        handlers.put("UPDATE_USER_PRESENCE", this::updatePresence);
        handlers.put("QUERY_USER_PRESENCE", req -> ok(presenceOf(req.getJSONObject("data").optJSONArray("user_ids"))));
        handlers.put("SUBSCRIBE_USER_PRESENCE", req -> subscribe(req, PRESENCE));
        handlers.put("GLOBAL_SEARCH_CLEAR_CACHE", req -> ok(null));
        handlers.put("SEARCH_ORG_MEMBER", this::searchOrgMember);
        handlers.put("CREATE_RELATION", this::createRelation);
        handlers.put("CONFIRM_RELATION", this::confirmRelation);
        handlers.put("DELETE_ACCOUNT", req -> logoutAccount(req, true));
        handlers.put("LOGOUT_ACCOUNT", req -> logoutAccount(req, false));
        handlers.put("ASSIGN_BOARD_TO_CATEGORY", req -> update(req, req.optString("item_id")));
        handlers.put("CREATE_SOCIAL_CONNECTION", req -> ok(new JSONObject().put("board_id", newBoard(req.optString("object_id")))));
        handlers.put("CREATE_RELATION_VIA_QR_TOKEN", this::relationViaQrToken);
        handlers.put("INVITE_INTERNAL_USER", this::inviteInternalUser);
        handlers.put("RETRIEVE_SHARED_BOARDS", this::sharedBoards);
        for (String type : new String[]{"RESEND_VERIFY_EMAIL", "MEET_INVITE_IN_MEET",
                "POST_LOG", "RESET_MEET_LOG_SEND_STATUS", "AGENT_REQUEST_LIST_FOLDER", "AGENT_REQUEST_SET_PASSCODE"}) {
            handlers.put(type, req -> ok(null));
        }
        // a call's callee declines its ring (the multi-account ring screen's Decline): the caller hears it
        handlers.put("DECLINE_MEET_BY_ACCOUNT", req -> {
            meetStatusToAll(backend, req.getJSONObject("data").optString("board_id"), "MEET_STATUS_USER_DID_DECLINED");
            return ok(null);
        });
        handlers.put("AGENT_REQUEST_UPLOAD_RESOURCE", this::agentUpload);
        handlers.put("SUBSCRIBE_USER_AUDIT_LOG", req -> subscribe(req, AUDIT));
        handlers.put("UNSUBSCRIBE_USER_AUDIT_LOG", this::unsubscribe);
        handlers.put("UNSUBSCRIBE_MEET_JOIN_STATUS", this::unsubscribe);
        handlers.put("SUBSCRIBE_MEET_JOIN_STATUS", req -> subscribe(req, MEET_STATUS + req.getJSONObject("data").optString("meet_key")));
        // A meet board's state: the object's values (UPDATE_MEET, lock, page sharing, presenter, host).
        handlers.put("UPDATE_MEET", this::updateMeet);
        handlers.put("MEET_LOCK", req -> lockMeet(req, true));
        handlers.put("MEET_UNLOCK", req -> lockMeet(req, false));
        handlers.put("MEET_INVITE", this::meetInvite);
        handlers.put("SWITCH_PAGE", req -> setBoard(req, new JSONObject().put("page_share_is_started", true)
                .put("page_share_sharing_page", req.getJSONObject("data").optString("page_id"))));
        handlers.put("STOP_PAGE_SHARING", req -> {
            // a desktop share (or co-browse) ends with its page: the meet hears it (status 0)
            String boardId = req.optString("object_id");
            Object page = backend.get(boardId, "", "page_share_sharing_page");
            if (page != null && Boolean.TRUE.equals(backend.get(boardId, page.toString(), "is_desktop_share_page"))) {
                desktopShareStatus(boardId, 0, page.toString());
            }
            return setBoard(req, new JSONObject().put("page_share_is_started", false).put("page_share_sharing_page", ""));
        });
        handlers.put("START_DESKTOP_SHARE", req -> {
            // the presenter's screen (or co-browsed page: is_cobrowsing) shows as a desktop-share page of the meet,
            // shared as SWITCH_PAGE shares a page
            setBoard(req, new JSONObject().put("desktop_share__is_cobrowsing", req.getJSONObject("data").optBoolean("is_cobrowsing")));
            String pageId = "page-" + (++backend.nextId);
            putAll(backend.item(req.optString("object_id"), pageId), new JSONObject().put("page_type", 0)
                    .put("is_desktop_share_page", true).put("created_time", System.currentTimeMillis()));
            setBoard(req, new JSONObject().put("page_share_is_started", true).put("page_share_sharing_page", pageId));
            desktopShareStatus(req.optString("object_id"), 10, pageId);
            return ok(new JSONObject().put("page_id", pageId));
        });
        handlers.put("VIDEO_UPDATE_STATUS", req -> setBoard(req, new JSONObject().put("video_state",
                req.getJSONObject("data").optInt("state"))));
        handlers.put("SET_PRESENTER", req -> setPresenter(req, isEmpty(req.getJSONObject("data").optString("roster_id"))
                ? myRoster(req.optString("object_id")) : req.getJSONObject("data").optString("roster_id")));
        handlers.put("SET_HOST", req -> setHost(req, req.getJSONObject("data").optString("roster_id")));
        handlers.put("RECLAIM_HOST", req -> setHost(req, myRoster(req.optString("object_id"))));
        handlers.put("GET_MEET_RECORDING_PUBLIC_URL", req -> ok(new JSONObject().putOpt("url",
                backend.get(req.optString("object_id"), "", "recording_url"))));
        handlers.put("START_MEET", this::startMeet);
        handlers.put("JOIN_MEET", this::joinMeet);
        handlers.put("LEAVE_MEET", req -> leaveMeet(req, false));
        handlers.put("END_MEET", req -> leaveMeet(req, true));
        handlers.put("REMOVE_ROSTER", req -> {
            // the roster leaves the meet as on LEAVE_MEET (DELETE pushed), still readable as one that left
            String boardId = req.optString("object_id");
            String rosterId = req.getJSONObject("data").optString("roster_id");
            if (!backend.list(boardId, "", "rosters").remove(rosterId)) {
                throw new Refused(404, "no such roster: " + rosterId);
            }
            pushRow(listKey(boardId, "", "rosters"), "rosters", rosterId, "DELETE");
            return ok(null);
        });
        handlers.put("USER_QUERY_USERBOARD_BY_MEET_KEY", this::userBoardByMeetKey);
        handlers.put("QUERY_MEET_STATUS_BY_ACCOUNT", this::meetStatus);
        for (String type : new String[]{"CREATE_CATEGORY", "UPDATE_CATEGORY"}) {
            final RequestHandler stored = handlers.get(type);
            handlers.put(type, req -> {
                JSONObject data = req.getJSONObject("data");
                data.putOpt("name", data.opt("category_name"));
                return stored.handle(req);
            });
        }
    }

    private static String accountOf(JSONObject data) {
        return isEmpty(data.optString("email")) ? data.optString("phone_number") : data.optString("email");
    }

    /**
     * SEND_VERIFICATION_CODE(email or phone_number, code_type 1 sign-up / 2 password reset): makes a
     * 6-digit code for the account (see verificationCode), whether or not a user has it (the server tells no one
     * which accounts exist: VERIFY_CODE then answers no user); a reset for a user's email also issues a
     * change-password link token.
     */
    private JSONObject sendVerificationCode(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        String account = accountOf(data);
        if (isEmpty(account)) {
            throw new Refused(400, "email or phone number needed");
        }
        JSONObject user = backend.findUser(data.optString("email"), data.optString("phone_number"));
        backend.codes.put(account, String.format(java.util.Locale.US, "%06d", new java.util.Random().nextInt(1000000)));
        if (data.optInt("code_type") == 2 && user != null && !isEmpty(data.optString("email"))) {
            backend.tokens.put(java.util.UUID.randomUUID().toString(), user.getString("id"));
        }
        return ok(null);
    }

    /**
     * The last verification code sent to an email or phone number (what the user reads in the mail
     * or text message), null when none was sent.
     */
    public static synchronized String verificationCode(String account) {
        return current == null ? null : current.codes.get(account);
    }

    /**
     * A link token mailed to the user with this email (change-password or sign-up link), null when none.
     */
    public static synchronized String mailedToken(String email) {
        JSONObject user = current == null ? null : current.findUser(email, null);
        for (Map.Entry<String, String> e : user == null ? new HashMap<String, String>().entrySet() : current.tokens.entrySet()) {
            if (e.getValue().equals(user.optString("id"))) {
                return e.getKey();
            }
        }
        return null;
    }

    private void checkCode(JSONObject data) throws Refused {
        String code = backend.codes.get(accountOf(data));
        if (code == null || !code.equals(data.optString("verification_code"))) {
            throw new Refused(400, "invalid verification code");
        }
    }

    /**
     * VERIFY_CODE(email or phone_number, verification_code): answers {user_id} of the account's user,
     * or no user when the account has none yet.
     */
    private JSONObject verifyCode(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        checkCode(data);
        JSONObject user = backend.findUser(data.optString("email"), data.optString("phone_number"));
        return userAnswer(user == null ? null : user.getString("id"));
    }

    /**
     * RESET_PASSWORD(email or phone_number + verification_code, or token; password).
     */
    private JSONObject resetPassword(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        JSONObject user;
        if (data.has("token")) {
            String userId = tokenUser(data.optString("token"));
            backend.tokens.remove(data.optString("token"));
            user = null;
            for (JSONObject u : backend.users) {
                user = userId.equals(u.optString("id")) ? u : user;
            }
        } else {
            checkCode(data);
            backend.codes.remove(accountOf(data));
            user = backend.findUser(data.optString("email"), data.optString("phone_number"));
        }
        if (user == null || isEmpty(data.optString("password"))) {
            throw new Refused(user == null ? 404 : 400, user == null ? "no such user" : "password needed");
        }
        user.put("password", data.optString("password"));
        return ok(null);
    }

    private String tokenUser(String token) throws Refused {
        String userId = backend.tokens.get(token);
        if (userId == null) {
            throw new Refused(401, "invalid or expired token");
        }
        return userId;
    }

    private static JSONObject userAnswer(String userId) throws JSONException {
        return ok(new JSONObject().putOpt("user_id", userId));
    }

    /**
     * A JSON object stored as text at (objectId, itemId, key), empty when there is none.
     */
    private JSONObject storedObject(String objectId, String itemId, String key) throws JSONException {
        Object value = backend.get(objectId, itemId, key);
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    /**
     * The plan caps of a user: the user's own, else the org's.
     */
    private JSONObject userCaps(String userId) throws JSONException {
        JSONObject caps = storedObject(userId, "", "user_cap");
        return ok(new JSONObject().put("user_cap", caps.length() > 0 ? caps : storedObject(backend.orgId, "", "user_cap")));
    }

    /**
     * Stores the image path of the signature or the initials on the user object ("" deletes it).
     */
    private JSONObject setSignature(JSONObject req, String path) throws JSONException {
        String type = req.getJSONObject("data").optString("type");
        Map<String, Object> user = backend.item(req.optString("object_id"), "");
        user.put(type, path);
        user.put("has_" + type, !isEmpty(path));
        return ok(null);
    }

    private JSONObject createQrToken(JSONObject req) throws JSONException {
        String userId = req.optString("object_id");
        Object token = backend.get(userId, "", "qr_token");
        if (token == null) {
            token = "qr-" + (++backend.nextId);
            backend.item(userId, "").put("qr_token", token);
            backend.tokens.put(token.toString(), userId);
        }
        return ok(new JSONObject().put("qr_token", token));
    }

    /**
     * QUERY_QR_TOKEN(token): the org member the token belongs to, as {group_id, group_user_id}.
     */
    private JSONObject queryQrToken(JSONObject req) throws JSONException, Refused {
        String userId = tokenUser(req.getJSONObject("data").optString("token"));
        return ok(new JSONObject().put("group_id", backend.orgId).put("group_user_id", userId));
    }

    /**
     * Keeps the rows whose scheduled_start_time lies in [from_timestamp, to_timestamp], when both are
     * given and positive.
     */
    private JSONObject inWindow(JSONObject answer, String objectId, String property, JSONObject data)
            throws JSONException {
        long from = data.optLong("from_timestamp");
        long to = data.optLong("to_timestamp");
        if (from <= 0 || to <= 0) {
            return answer;
        }
        JSONArray rows = answer.getJSONObject("data").getJSONArray(property);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            Object start = backend.get(objectId, rows.getJSONObject(i).getString("id"), "scheduled_start_time");
            long time = start instanceof Number ? ((Number) start).longValue() : -1;
            if (time >= from && time <= to) {
                kept.put(rows.getJSONObject(i));
            }
        }
        answer.getJSONObject("data").put(property, kept);
        return answer;
    }

    /**
     * SCHEDULE_MEET: a meet board owned by the signed-in user (locking allowed), with a meet key, and its
     * user board in the user's meets and boards lists (reading the topic as meet_topic); answers {id} of it.
     */
    private JSONObject scheduleMeet(JSONObject req) throws JSONException, Refused {
        if (backend.userId == null) {
            throw new Refused(401, "not signed in");
        }
        JSONObject values = new JSONObject(req.getJSONObject("data").toString());
        String boardId = "board-" + (++backend.nextId);
        values.put("is_meet", true);
        values.put("meet_key", String.valueOf(100000000 + backend.nextId));
        putAll(backend.item(boardId, ""), values);
        backend.item(boardId, "").put("owner", backend.userId);
        backend.item(boardId, "").put("is_lock_enabled", true);
        backend.item(boardId, "").put("user_ids", new ArrayList<>(java.util.Collections.singletonList(backend.userId)));
        // The scheduler is the meet board's owner member (its host).
        createItem(boardId, "", "users", "member_id", new JSONObject().put("user_id", backend.userId).put("status", 0)
                .put("membership_status", 100).put("access_type", 300));
        String id = hostEntry(boardId, req.getJSONObject("data"));
        meetFeed(req.getJSONObject("data"), 800, boardId);
        return ok(new JSONObject().put("id", id).put("board_id", boardId));
    }

    /**
     * The host's (the signed-in user's) entry of her new meet board, scheduled or started: one entry in her meets
     * and boards lists with the data and the meet's key and link (reading the topic as meet_topic); answers its id.
     */
    private String hostEntry(String boardId, JSONObject data) throws JSONException {
        JSONObject values = new JSONObject(data.toString());
        Object meetKey = backend.get(boardId, "", "meet_key");
        values.put("is_meet", true);
        values.put("meet_key", meetKey);
        values.put("board_id", boardId);
        values.put("inner_board_id", boardId);
        values.put("meet_session_key", meetKey);
        values.put("meet_url", meetUrl(meetKey));
        JSONObject entryValues = meetEntryValues(data);
        for (Iterator<String> keys = entryValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, entryValues.get(key));
        }
        String id = createItem(backend.userId, "", "meets", "userboard_id", values);
        // as an invitee's, the host's entry is in her chats too
        backend.list(backend.userId, "", "boards").add(id);
        pushRow(listKey(backend.userId, "", "boards"), "boards", id, "ADD");
        return id;
    }

    /**
     * A meet scheduled (800) or started (802) from a conversation (original_board_id) is said in its chat: a feed
     * of that board naming the meet (read as "meet": the reader's entry of it) and its topic.
     */
    private void meetFeed(JSONObject data, int type, String meetBoardId) throws JSONException {
        String boardId = data.optString("original_board_id");
        if (isEmpty(boardId) || backend.items.get(boardId + '\n') == null) {
            return;
        }
        String feedId = "feed-" + (++backend.nextId);
        Map<String, Object> feed = backend.item(boardId, feedId);
        feed.put("is_meet_feed", true);
        feed.put("meet_board", meetBoardId);
        addFeed(boardId, "", feedId, type, "meet_topic", data.optString("topic"));
        String flow = addFlow(boardId, 60, meetBoardId);
        backend.item(boardId, flow).put("meet_board", meetBoardId);
        feed.put("flow", flow);
    }

    /**
     * A meet's scheduled values as a user's meet entry holds them (what UserBinder reads): topic, agenda and
     * time zone under meet_*, the schedule times, rrule (a recurring meet) and exdate.
     */
    private static JSONObject meetEntryValues(JSONObject data) throws JSONException {
        JSONObject entry = new JSONObject();
        String[][] names = {{"topic", "meet_topic"}, {"agenda", "meet_agenda"}, {"timezone", "meet_timezone"},
                {"scheduled_start_time", "scheduled_start_time"}, {"scheduled_end_time", "scheduled_end_time"},
                {"rrule", "rrule"}, {"exdate", "exdate"}};
        for (String[] name : names) {
            if (data.has(name[0])) {
                entry.put(name[1], data.get(name[0]));
            }
        }
        if (data.has("rrule")) {
            entry.put("is_recurring_meet", !isEmpty(data.optString("rrule")));
        }
        return entry;
    }

    /**
     * UPDATE_MEET(board; topic, agenda, timezone, schedule, rrule, exdate...): the meet board's values, and
     * every member's entry of the meet (their "meets" / "boards" rows, with an UPDATE push); a new topic is also its
     * chat's feeds' (meetFeed), pushed (UPDATE).
     */
    private JSONObject updateMeet(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        JSONObject answer = setBoard(req, data);
        meetEntries(req.optString("object_id"), meetEntryValues(data));
        if (!data.has("topic")) {
            return answer;
        }
        List<String> feeds = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            if (req.optString("object_id").equals(e.getValue().get("meet_board"))) {
                e.getValue().put("meet_topic", data.get("topic"));
                feeds.add(e.getKey());
            }
        }
        for (String feed : feeds) {
            String[] key = feed.split("\n");
            pushRowToAll(listKey(key[0], "", "feeds"), "feeds", key[1], "UPDATE");
        }
        return answer;
    }

    /** A meet's join link on the site the app talks to. */
    private String meetUrl(Object meetKey) {
        return site() + "/meet?action=join&sessioncode=" + meetKey;
    }

    private String meetBoard(String meetKey) {
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            if (e.getKey().endsWith("\n") && meetKey.equals(e.getValue().get("meet_key"))) {
                return e.getKey().substring(0, e.getKey().length() - 1);
            }
        }
        return "";
    }

    /**
     * ADD_CONTACT(contact_user_id): the user becomes a contact of the signed-in user (once).
     */
    private JSONObject addContact(JSONObject req) throws JSONException, Refused {
        String objectId = req.optString("object_id");
        String contactId = req.getJSONObject("data").optString("contact_user_id");
        Map<String, Object> profile = backend.items.get(contactId + '\n');
        if (profile == null) {
            throw new Refused(404, "no such user: " + contactId);
        }
        for (String id : backend.list(objectId, "", "contacts")) {
            if (contactId.equals(backend.get(objectId, id, "user_id"))) {
                return ok(null);
            }
        }
        createItem(objectId, "", "contacts", "contact_id", new JSONObject(profile));
        return ok(null);
    }

    /**
     * UPDATE_USER_PRESENCE: stores the status (or the out-of-office period, also as out_of_office_*) on the user
     * object and pushes it to the presence subscribers.
     */
    private JSONObject updatePresence(JSONObject req) throws JSONException {
        String userId = req.optString("object_id");
        JSONObject data = req.getJSONObject("data");
        putAll(backend.item(userId, ""), data);
        backend.item(userId, "").put("is_customized", data.has("presence_message"));
        for (String key : new String[]{"start_time", "end_time", "message"}) {
            // the user object carries the period under its own names (OrgMember's out_of_office_*)
            backend.item(userId, "").put("out_of_office_" + key, backend.get(userId, "", "ooo_" + key));
        }
        push(PRESENCE, presenceOf(new JSONArray().put(userId)));
        return ok(null);
    }

    private JSONObject presenceOf(JSONArray userIds) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; userIds != null && i < userIds.length(); i++) {
            String id = userIds.getString(i);
            JSONObject row = new JSONObject().put("user_id", id);
            for (String key : new String[]{"presence_status", "presence_message", "ooo_start_time", "ooo_end_time",
                    "ooo_message", "is_customized"}) {
                row.putOpt(key, backend.get(id, "", key));
            }
            long now = System.currentTimeMillis();
            long start = getLongValue(id, "", "ooo_start_time");
            long end = getLongValue(id, "", "ooo_end_time");
            if (start > 0 && start <= now && (end == 0 || now < end)) {
                // within the out-of-office period (an end of 0 is none) the user is out of office
                row.put("presence_status", 400);
            }
            if (!row.has("presence_status") && backend.sessions.containsValue(id)) {
                // a signed-in user who set no status is available
                row.put("presence_status", 100);
            }
            rows.put(row);
        }
        return new JSONObject().put("contacts", rows);
    }

    /**
     * SEARCH_ORG_MEMBER(email | phone_number | keyword | user_ids; start, limit): org members as
     * group_users [{id}].
     */
    private JSONObject searchOrgMember(JSONObject req) throws JSONException {
        String orgId = req.optString("object_id");
        JSONObject data = req.getJSONObject("data");
        String keyword = data.optString("keyword").toLowerCase(java.util.Locale.ROOT);
        JSONArray userIds = data.optJSONArray("user_ids");
        JSONArray rows = new JSONArray();
        int skip = data.optInt("start");
        int limit = data.has("limit") ? data.optInt("limit") : Integer.MAX_VALUE;
        for (String id : backend.list(orgId, "", "members")) {
            Map<String, Object> member = backend.item(orgId, id);
            boolean match;
            if (!isEmpty(data.optString("email"))) {
                match = data.optString("email").equalsIgnoreCase(String.valueOf(member.get("email")));
            } else if (!isEmpty(data.optString("phone_number"))) {
                match = data.optString("phone_number").equals(member.get("phone_number"));
            } else if (userIds != null) {
                match = userIds.toString().contains("\"" + id + "\"");
            } else {
                match = (member.get("first_name") + " " + member.get("last_name") + " " + member.get("email"))
                        .toLowerCase(java.util.Locale.ROOT).contains(keyword);
            }
            if (match && skip-- <= 0 && rows.length() < limit) {
                rows.put(new JSONObject().put("id", id));
            }
        }
        return ok(new JSONObject().put("group_users", rows));
    }

    /**
     * CREATE_RELATION(first_name, last_name, email or phone_number, ...): a relation of the signed-in
     * user with that person (a new client made an invited user, user_type 120), pending (relation_status 100) until
     * they join (200); answers {relation_id}, the one the user has with that person already when there is one.
     */
    private JSONObject createRelation(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        if (isEmpty(accountOf(data))) {
            throw new Refused(400, "email or phone number needed");
        }
        JSONObject peer = backend.findUser(data.optString("email"), data.optString("phone_number"));
        if (peer == null) {
            // a new client becomes an invited user
            peer = new JSONObject().put("id", "user-" + (++backend.nextId)).put("user_type", 120).put("status", 10)
                    .putOpt("first_name", data.opt("first_name")).putOpt("last_name", data.opt("last_name"))
                    .putOpt("email", data.opt("email")).putOpt("phone_number", data.opt("phone_number"));
            backend.addUser(peer);
        }
        for (String relation : backend.list(req.optString("object_id"), "", "relations")) {
            if (peer.getString("id").equals(backend.get(req.optString("object_id"), relation, "user_id"))) {
                return ok(new JSONObject().put("relation_id", relation));
            }
        }
        JSONObject values = new JSONObject(data.toString());
        values.put("user_id", peer.getString("id"));
        values.put("relation_status", 100);
        String id = createItem(req.optString("object_id"), "", "relations", "relation_id", values);
        return ok(new JSONObject().put("relation_id", id));
    }

    /**
     * CONFIRM_RELATION(relation_id, resend_email, resend_sms): the relation gets its conversation board (made once),
     * and its user a relation with the signed-in user on that board (made once); an invitation sent again is the
     * client member's invited_time. Answers {board_id}.
     */
    private JSONObject confirmRelation(JSONObject req) throws JSONException, Refused {
        String userId = req.optString("object_id");
        JSONObject data = req.getJSONObject("data");
        String relationId = data.optString("relation_id");
        Map<String, Object> relation = backend.items.get(userId + '\n' + relationId);
        if (relation == null) {
            throw new Refused(404, "no such relation: " + relationId);
        }
        if (relation.get("board_id") == null) {
            String boardId = "board-" + (++backend.nextId);
            backend.item(boardId, "").put("is_relation", true);
            backend.item(boardId, "").put("owner", userId);
            relation.put("board_id", boardId);
            pushRow(listKey(userId, "", "relations"), "relations", relationId, "UPDATE");
        } else if (data.optBoolean("resend_email") || data.optBoolean("resend_sms")) {
            String boardId = String.valueOf(relation.get("board_id"));
            String member = memberOf(backend, boardId, String.valueOf(relation.get("user_id")));
            if (backend.items.containsKey(boardId + '\n' + member)) {
                backend.item(boardId, member).put("invited_time", System.currentTimeMillis());
                pushRow(listKey(boardId, "", "users"), "users", member, "UPDATE");
            }
        }
        String peer = String.valueOf(relation.get("user_id"));
        boolean related = false;
        for (String peerRelation : backend.list(peer, "", "relations")) {
            related |= userId.equals(backend.get(peer, peerRelation, "user_id"));
        }
        if (!related) {
            // the user's relation back is joined (200): only the owner's waits for a client to join
            createItem(peer, "", "relations", "relation_id", new JSONObject().put("user_id", userId)
                    .put("relation_status", 200).put("board_id", relation.get("board_id")));
        }
        return ok(new JSONObject().put("board_id", relation.get("board_id")));
    }

    // ---- binders: the board objects and the users' entries for them ("boards"), members ("users"), feeds and
    // comments, to-dos and flows with their checklists and attachments, folders and files, pages with their
    // elements and position comments, signature files and signees, public links. Items of a board live under the
    // board object; a list under an item (a folder's files, a flow's checklists) is keyed by that item.

    private void boardHandlers() {
        handlers.put("CREATE_BOARD", this::createBoard);
        handlers.put("SUBSCRIBE_BOARD", this::subscribeBoard);
        handlers.put("INVITE_BOARD_MEMBERS", req -> {
            addMembers(req.optString("object_id"), invitees(req.getJSONObject("data"), true), 10);
            return ok(null);
        });
        handlers.put("ACCEPT_BOARD", req -> {
            for (String[] entry : entries(req.optString("object_id"), String.valueOf(backend.userId))) {
                backend.item(backend.userId, entry[1]).put("status", 0);
                backend.item(backend.userId, entry[1]).replace("meet_status", 20);
                pushRow(listKey(backend.userId, "", entry[0]), entry[0], entry[1], "UPDATE");
            }
            return ok(null);
        });
        for (String type : new String[]{"DECLINE_BOARD", "LEAVE_BOARD"}) {
            handlers.put(type, req -> removeMember(req.optString("object_id"), backend.userId));
        }
        final RequestHandler decline = handlers.get("DECLINE_BOARD");
        handlers.put("DECLINE_BOARD", req -> {
            // a call's callee, who has no entry of the running meet (nor a member item), has nothing to leave
            JSONObject answer = Boolean.FALSE.equals(backend.get(req.optString("object_id"), "", "meet_ended"))
                    && ownEntry(req.optString("object_id")) == null ? ok(null) : decline.handle(req);
            // a call's callee declines its ring (the ring screen's Decline): the caller hears it
            meetStatusToAll(backend, req.optString("object_id"), "MEET_STATUS_USER_DID_DECLINED");
            return answer;
        });
        handlers.put("REMOVE_BOARD_USER", req -> removeMember(req.optString("object_id"),
                String.valueOf(backend.get(req.optString("object_id"), req.optString("item_id"), "user_id"))));
        handlers.put("BOARD_REORDER_TODO", this::reorderTodo);
        handlers.put("UPDATE_BOARD_TAGS", this::updateBoardTags);
        handlers.put("GET_UPLOAD_FEED_ID", req -> ok(new JSONObject().put("upload_feed_id", "upload-" + (++backend.nextId))
                .put("upload_file_id", "upload-file-" + backend.nextId)));
        for (String type : new String[]{"CREATE_FILE", "UPLOAD_ORIGINAL_FILE"}) {
            createsUnder(type, "file_id", "files");
        }
        handlers.put("CREATE_COMMENT", this::createComment);
        createsUnder("CREATE_FOLDER", "folder_id", "folders");
        createsUnder("CREATE_CHECKLIST", "checklist_id", "checklists");
        createsUnder("CREATE_CHECKLIST_TASK", "task_id", "tasks");
        createsUnder("CREATE_ELEMENT", "element_id", "elements");
        handlers.put("CREATE_POSITION_COMMENT", this::createPositionComment);
        createsUnder("CREATE_SIGNEE", "signee_id", "signee");
        createsUnder("CREATE_ROSTER", "roster_id", "rosters");
        createsUnder("EMAIL_PUBLIC_VIEW_URL", "link_id", "shared_links");
        createsUnder("UPLOAD_REFERENCE", "reference_id", "references");
        for (String type : new String[]{"UPDATE_BOARD", "UPDATE_USER_BOARD", "UPDATE_BOARD_USER", "UPDATE_FEED",
                "UPDATE_COMMENT", "UPDATE_TODO", "UPDATE_FOLDER", "UPDATE_FILE", "UPDATE_PAGE", "UPDATE_ELEMENT",
                "UPDATE_POSITION_COMMENT", "UPDATE_CHECKLIST", "UPDATE_CHECKLIST_TASK", "UPDATE_SIGNEE", "SET_LOCAL_MODE",
                "UPDATE_TRANSACTION_STEP"}) {
            handlers.put(type, req -> update(req, req.optString("item_id")));
        }
        handlers.put("UPDATE_FEED", req -> {
            req.getJSONObject("data").put("is_modified", true);
            return update(req, req.optString("item_id"));
        });
        final RequestHandler createTodo = handlers.get("CREATE_TODO");
        handlers.put("CREATE_TODO", req -> {
            if (!req.getJSONObject("data").has("todo_type")) {
                req.getJSONObject("data").put("todo_type", "old_todo");
            }
            req.getJSONObject("data").put("creator", memberOf(backend, req.optString("object_id"), backend.userId));
            JSONObject answer = createTodo.handle(req);
            String boardId = req.optString("object_id");
            if (!backend.list(boardId, "", "users").isEmpty()) {
                String todoId = answer.getJSONObject("data").getString("todo_id");
                addFeed(boardId, "", "feed-" + (++backend.nextId), 600, "todo", todoId);
            }
            return answer;
        });
        for (String type : new String[]{"DELETE_FEED", "DELETE_COMMENT", "DELETE_TODO", "DELETE_FOLDER",
                "DELETE_ELEMENT", "DELETE_CHECKLIST", "DELETE_CHECKLIST_TASK", "DELETE_SIGNEE", "DELETE_REFERENCE",
                "DELETE_TODO_REFERENCE", "CANCEL_UPLOAD_FILE"}) {
            handlers.put(type, req -> delete(req, req.optString("item_id")));
        }
        handlers.put("DELETE_FEED", req -> {
            // a feed of a file (200), to-do (600) or signature file (1200) takes the object it stands for with it
            String boardId = req.optString("object_id");
            Map<String, Object> feed = backend.items.get(boardId + '\n' + req.optString("item_id"));
            Object type = feed == null ? null : feed.get("type");
            Object named = feed == null ? null : feed.get(Integer.valueOf(200).equals(type) ? "file"
                    : Integer.valueOf(600).equals(type) ? "todo" : Integer.valueOf(1200).equals(type)
                    ? "feed_signature_file" : "");
            JSONObject answer = delete(req, req.optString("item_id"));
            if (named != null && !listsHolding(boardId, named.toString()).isEmpty()) {
                delete(new JSONObject().put("object_id", boardId), named.toString());
            }
            return answer;
        });
        for (String type : new String[]{"CREATE_CHECKLIST", "DELETE_CHECKLIST"}) {
            final RequestHandler base = handlers.get(type);
            handlers.put(type, req -> {
                // the item the checklists are under keeps their count (checklist_count), pushed as its updates are
                String objectId = req.optString("object_id");
                String item = req.optString("item_id");
                for (String[] list : listsHolding(objectId, item)) {
                    item = "checklists".equals(list[1]) ? list[0] : item;
                }
                JSONObject answer = base.handle(req);
                if (!isEmpty(item)) {
                    update(new JSONObject().put("object_id", objectId).put("data", new JSONObject()
                            .put("checklist_count", backend.list(objectId, item, "checklists").size())), item);
                }
                return answer;
            });
        }
        handlers.put("DELETE_FILE", req -> deleteEach(req, "files"));
        handlers.put("DELETE_ELEMENTS", req -> deleteEach(req, "elements"));
        handlers.put("SUBMIT_SIGNATURE", req -> setStatus(req, "is_submitted"));
        handlers.put("FINALIZE_SIGNATURE_FILE", req -> setStatus(req, "is_finalized"));
        handlers.put("DECLINE_SIGNATURE", req -> setStatus(req, "is_declined"));
        handlers.put("CREATE_SIGNATURE_FILE", req -> ok(new JSONObject().put("signature_file_id",
                copy(req.optString("object_id"), req.optString("item_id"), req.optString("object_id"), "", "signature_files"))));
        handlers.put("CREATE_SIGNATURE_FILES", req -> copies(req, "files", "signature_files"));
        handlers.put("COPY_FILES", req -> copies(req, "files", "files"));
        handlers.put("MOVE_FILES", req -> {
            // a file moved in its board keeps its id (a chat's message points at it): out of its folder's list into the
            // new one's; into another board it is copied there and deleted here
            String board = req.optString("object_id");
            String folder = req.optString("folder_id");
            if (!board.equals(req.getJSONObject("data").optString("to_board_id", board))) {
                copies(req, "files", "files");
                return deleteEach(req, "files");
            }
            for (String id : strings(req.getJSONObject("data").optJSONArray("files"))) {
                String from = java.util.Objects.toString(backend.get(board, id, "parent"), "");
                if (backend.list(board, from, "files").remove(id)) {
                    pushRow(listKey(board, from, "files"), "files", id, "DELETE");
                }
                backend.list(board, folder, "files").add(id);
                pushRow(listKey(board, folder, "files"), "files", id, "ADD");
            }
            return ok(null);
        });
        handlers.put("MOVE_PAGES", req -> copies(req, "pages", "pages"));
        for (String[] type : new String[][]{{"COPY_FEED", "feeds"}, {"COPY_RESOURCE", "files"}, {"COPY_TODO", "todos"}}) {
            handlers.put(type[0], req -> ok(new JSONObject().put("id", copy(req.optString("object_id"), req.optString("item_id"),
                    req.getJSONObject("data").optString("to_board_id"), req.optString("folder_id"), type[1]))));
        }
        final RequestHandler copyTodo = handlers.get("COPY_TODO");
        handlers.put("COPY_TODO", req -> {
            JSONObject answer = copyTodo.handle(req);
            String boardId = req.getJSONObject("data").optString("to_board_id");
            boardId = isEmpty(boardId) ? req.optString("object_id") : boardId;
            if (!backend.list(boardId, "", "users").isEmpty()) {
                String todoId = answer.getJSONObject("data").getString("id");
                addFeed(boardId, "", "feed-" + (++backend.nextId), 600, "todo", todoId);
            }
            return answer;
        });
        handlers.put("CREATE_REFERENCE", req -> references(req, "references", "files", "pages"));
        handlers.put("CREATE_TODO_REFERENCE", req -> references(req, "todo_references", "items"));
        for (String type : new String[]{"CREATE_PUBLIC_VIEW_URL", "GET_RESOURCE_URL", "GET_FEED_URL"}) {
            handlers.put(type, this::viewUrl);
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * CREATE_BOARD(name, user_ids, emails, phone_numbers, ...) by the signed-in user: a board object owned by the
     * user, with the user (status 0, joined) and the invitees (10, pending, or 0: addMembers) as members, and its
     * first feed (type 100, the creation, which is no message: not its last_feed); answers {board_id, userboard_id}.
     */
    private JSONObject createBoard(JSONObject req) throws JSONException, Refused {
        if (backend.userId == null) {
            throw new Refused(401, "not signed in");
        }
        JSONObject data = req.getJSONObject("data");
        String boardId = "board-" + (++backend.nextId);
        Map<String, Object> board = backend.item(boardId, "");
        putAll(board, data);
        board.put("owner", backend.userId);
        // mail sent to the board's address lands in it (emailArrives)
        board.put("email_address", boardId + "@chat.example.com");
        board.put("user_ids", new ArrayList<String>());
        addMembers(boardId, java.util.Collections.singletonList(backend.userId), 0);
        addMembers(boardId, invitees(data, true), 10);
        List<?> ids = (List<?>) board.get("user_ids");
        if (ids.size() == 2 && board.get("name") == null && !Boolean.TRUE.equals(board.get("is_relation"))
                && !Boolean.TRUE.equals(board.get("is_acd"))) {
            // a chat of two with no name is their private conversation: each one's entry names the other (peer)
            for (int i = 0; i < 2; i++) {
                for (String[] entry : entries(boardId, String.valueOf(ids.get(i)))) {
                    Map<String, Object> values = backend.item(String.valueOf(ids.get(i)), entry[1]);
                    values.put("is_private_conversation", true);
                    values.put("peer", memberItem(boardId, String.valueOf(ids.get(1 - i))));
                }
            }
        }
        begin(boardId);
        return ok(new JSONObject().put("board_id", boardId).put("userboard_id", ownEntry(boardId)));
    }

    /**
     * The chat begins with its creation (created_time): "<creator> started this conversation"; no message yet
     * (last_feed). Its members have read its beginning (accessed_time after the creation), as the seed's relation
     * entries.
     */
    private void begin(String boardId) throws JSONException {
        Map<String, Object> board = backend.item(boardId, "");
        board.put("created_time", System.currentTimeMillis());
        addFeed(boardId, "", "feed-" + (++backend.nextId), 100, "board_id", boardId);
        board.remove("last_feed");
        long read = System.currentTimeMillis() + 1;
        for (Object id : (List<?>) board.get("user_ids")) {
            for (String[] entry : entries(boardId, String.valueOf(id))) {
                backend.item(String.valueOf(id), entry[1]).put("accessed_time", read);
            }
        }
    }

    /**
     * Makes the users members of the board (an item in its "users" list: joined (membership_status 100) for status 0,
     * access_type 300 for the owner, 200 else) with an entry of theirs for it (board_id, inner_board_id = the board,
     * their access_type, is_acd and routing_channel of a live chat).
     */
    @SuppressWarnings("unchecked")
    private void addMembers(String boardId, List<String> userIds, int status) throws JSONException {
        List<String> members = (List<String>) backend.item(boardId, "").get("user_ids");
        for (String userId : userIds) {
            if (members == null || members.contains(userId) || backend.items.get(userId + '\n') == null) {
                continue;
            }
            members.add(userId);
            // an internal user who has signed up (user_type 0, not invited: 10) is a member at once; a client, one
            // invited to the org and a meet's invitee wait (10), as the app reads them (OpenItemInteractor)
            Map<String, Object> user = backend.items.get(userId + '\n');
            int joined = "0".equals(String.valueOf(user.get("user_type"))) && !"10".equals(String.valueOf(user.get(
                    "status"))) && !Boolean.TRUE.equals(backend.get(boardId, "", "is_meet")) ? 0 : status;
            JSONObject member = new JSONObject().put("user_id", userId).put("status", joined)
                    .put("membership_status", joined == 0 ? 100 : 0)
                    .putOpt("invited_time", joined == 0 ? null : System.currentTimeMillis())
                    .put("access_type", userId.equals(backend.get(boardId, "", "owner")) ? 300 : 200);
            createItem(boardId, "", "users", "member_id", member);
            List<String> feeds = backend.list(boardId, "", "feeds");
            JSONObject entry = new JSONObject().put("board_id", boardId).put("inner_board_id", boardId)
                    .put("status", joined).putOpt("name", backend.get(boardId, "", "name"))
                    // read up to their joining until they open it (USER_CLEAR_USERBOARD_UNREAD_BADGE)
                    .put("accessed_time", System.currentTimeMillis())
                    // one added later has the board's last feed time, as the others
                    .putOpt("last_feed_timestamp", feeds.isEmpty() ? null
                            : backend.get(boardId, feeds.get(feeds.size() - 1), "timestamp"))
                    .put("access_type", member.get("access_type"))
                    // a live chat's entry knows it is one, and its channel
                    .putOpt("is_acd", backend.get(boardId, "", "is_acd"))
                    .putOpt("is_relation", backend.get(boardId, "", "is_relation"))
                    .putOpt("routing_channel", backend.get(boardId, "", "routing_channel"));
            if (Boolean.TRUE.equals(backend.get(boardId, "", "is_meet"))) {
                // a meet's invitee finds it in their chats and their meets: its key, topic and schedule, pending (10)
                JSONObject meet = meetEntryValues(new JSONObject(backend.item(boardId, "")));
                for (Iterator<String> keys = meet.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    entry.put(key, meet.get(key));
                }
                entry.put("is_meet", true).put("meet_session_key", backend.get(boardId, "", "meet_key")).put("meet_status", 10)
                        .put("meet_url", meetUrl(backend.get(boardId, "", "meet_key")));
                // one entry in both lists, as the host's
                String id = createItem(userId, "", "meets", "userboard_id", entry);
                backend.list(userId, "", "boards").add(id);
                pushRow(listKey(userId, "", "boards"), "boards", id, "ADD");
                continue;
            }
            createItem(userId, "", "boards", "userboard_id", entry);
        }
    }

    /**
     * The user's entries for the board in their "boards" and "meets" lists, as {list, entry id}.
     */
    private List<String[]> entries(String boardId, String userId) {
        List<String[]> found = new ArrayList<>();
        for (String list : new String[]{"boards", "meets"}) {
            for (String id : backend.list(userId, "", list)) {
                if (boardId.equals(backend.get(userId, id, "board_id"))) {
                    found.add(new String[]{list, id});
                }
            }
        }
        return found;
    }

    /**
     * The signed-in user's entry for the board in "boards" (null when none).
     */
    private String ownEntry(String boardId) {
        for (String[] entry : entries(boardId, String.valueOf(backend.userId))) {
            return entry[1];
        }
        return null;
    }

    /**
     * The user leaves the board: the member item and the user's entries go; a user with neither is refused.
     */
    @SuppressWarnings("unchecked")
    private JSONObject removeMember(String boardId, String userId) throws JSONException, Refused {
        List<String> members = (List<String>) backend.get(boardId, "", "user_ids");
        boolean removed = members != null && members.remove(userId);
        for (String id : new ArrayList<>(backend.list(boardId, "", "users"))) {
            if (userId.equals(backend.get(boardId, id, "user_id"))) {
                delete(new JSONObject().put("object_id", boardId), id);
            }
        }
        for (String[] entry : entries(boardId, userId)) {
            if (backend.items.containsKey(userId + '\n' + entry[1])) { // a host's meet: one entry in both lists
                delete(new JSONObject().put("object_id", userId), entry[1]);
            }
            removed = true;
        }
        if (!removed) {
            throw new Refused(404, "not a member: " + userId);
        }
        return ok(null);
    }

    /**
     * SUBSCRIBE_BOARD: a known board is pushed BOARD_STATE_UPTODATE at once; an unknown one is refused. The board of a
     * meet in progress is being loaded (BOARD_STATE_READY) and then, after BOARD_STATE_UPTODATE, is pushed
     * MEET_STATE_UPTODATE: the meet's session is ready (its key reported after the start or join is answered).
     */
    private JSONObject subscribeBoard(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        if (backend.items.get(boardId + '\n') == null) {
            throw new Refused(404, "no such board: " + boardId);
        }
        synchronized (this) {
            subscriptions.put(req.getString("request_id"), "BOARD:" + boardId);
        }
        boolean meet = Boolean.TRUE.equals(backend.get(boardId, "", "is_meet"))
                && Boolean.FALSE.equals(backend.get(boardId, "", "meet_ended"));
        for (String state : meet ? new String[]{"BOARD_STATE_UPTODATE", "MEET_STATE_UPTODATE"} : new String[]{"BOARD_STATE_UPTODATE"}) {
            JSONObject push = ok(new JSONObject().put("state", state));
            push.put("request_id", req.getString("request_id"));
            post(req.getString("request_id"), push);
        }
        JSONObject pending = new JSONObject().put("status", "PENDING");
        return meet ? pending.put("data", new JSONObject().put("state", "BOARD_STATE_READY")) : pending;
    }

    /**
     * Creates the item under the request's item (else its folder) in the first list and adds it to the others.
     */
    /**
     * CREATE_COMMENT(board, item_id?): the comment, and the chat feed that shows it in the board's (or the item's)
     * "feeds": type 102 on the board, 260 on a page, 605 on a to-do, pointing at the comment (board_comment /
     * page_comment / todo_comment); the comment item is that feed too. A comment on a flow or on its base object names
     * the flow ("flow", and is the flow's "last_feed" and its feed's "flow_comment") and is in the flow's feeds; a
     * comment on an item is in the board's feeds too (a to-do's names it: "todo").
     */
    private JSONObject createComment(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        String itemId = req.optString("item_id");
        String parent = isEmpty(itemId) ? req.optString("folder_id") : itemId;
        String id = createItem(boardId, parent, "comments", "comment_id", req.getJSONObject("data"));
        int type = 102;
        String key = "board_comment";
        if (!isEmpty(itemId)) {
            boolean onTodo = false;
            for (String[] list : listsHolding(boardId, itemId)) {
                onTodo |= "todos".equals(list[1]);
            }
            type = onTodo ? 605 : 260;
            key = onTodo ? "todo_comment" : "page_comment";
        }
        addFeed(boardId, parent, id, type, key, id);
        // a message of the chat has its thread: a flow about the comment (base_object_type 10)
        String flow = isEmpty(itemId) ? addFlow(boardId, 10, id) : flowAbout(boardId, itemId);
        if (isEmpty(itemId)) {
            // the message's feed is the thread's base object feed
            backend.item(boardId, flow).put("base_object_feed", id);
        } else {
            // a comment on an item is said in the chat too; a to-do's names its to-do
            backend.list(boardId, "", "feeds").add(id);
            pushRow(listKey(boardId, "", "feeds"), "feeds", id, "ADD");
            if (type == 605) {
                backend.item(boardId, id).put("todo", itemId);
            }
        }
        if (flow != null) {
            // a comment on a flow's base object is said in the flow's thread, and its feed names the flow
            backend.item(boardId, id).put("flow", flow);
            backend.item(boardId, flow).put("last_feed", id);
            if (!isEmpty(itemId)) {
                // a reply in the flow's thread is the flow comment its chat row edits
                backend.item(boardId, id).put("flow_comment", id);
            }
            if (!flow.equals(parent)) {
                backend.list(boardId, flow, "feeds").add(id);
                pushRow(listKey(boardId, flow, "feeds"), "feeds", id, "ADD");
            }
        }
        return ok(new JSONObject().put("comment_id", id));
    }

    /**
     * CREATE_POSITION_COMMENT(board, item_id = a page; x, y, text or a signer's names): a pin in the page's
     * "position_comments", numbered among them (position_comment_index). A pin with text names the page's flow
     * (base_object_type 20, made when the page has none) and its text is said as a comment on the page
     * (CREATE_COMMENT), whose feed names the pin.
     */
    private JSONObject createPositionComment(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        String pageId = req.optString("item_id");
        JSONObject data = req.getJSONObject("data");
        data.put("position_comment_index", backend.list(boardId, pageId, "position_comments").size() + 1);
        String text = data.optString("text");
        if (!isEmpty(text)) {
            String flow = flowAbout(boardId, pageId);
            data.put("flow", flow != null ? flow : addFlow(boardId, 20, pageId));
        }
        String id = createItem(boardId, pageId, "position_comments", "position_comment_id", data);
        if (!isEmpty(text)) {
            JSONObject comment = new JSONObject().put("text", text)
                    .putOpt("mentioned_user_ids", data.opt("mentioned_user_ids"));
            String commentId = handlers.get("CREATE_COMMENT").handle(new JSONObject(req.toString()).put("data", comment))
                    .getJSONObject("data").getString("comment_id");
            backend.item(boardId, commentId).put("is_position_comment", true);
            backend.item(boardId, commentId).put("page_position_comment", id);
        }
        return ok(new JSONObject().put("position_comment_id", id));
    }

    /**
     * The flow of an item's discussion: the item itself when it is a flow, else the flow whose base object it is (null
     * when none).
     */
    private String flowAbout(String boardId, String itemId) {
        if (backend.get(boardId, itemId, "base_object_type") != null) {
            return itemId;
        }
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            if (e.getKey().startsWith(boardId + '\n') && itemId.equals(e.getValue().get("base_object"))) {
                return e.getKey().substring(boardId.length() + 1);
            }
        }
        return null;
    }

    /**
     * Makes the item a feed of the board: its type, what it points at, the signed-in user's member of the board as
     * actor, the board's next feed sequence (the board's last_feed now) and a timestamp; then adds it to the feeds list (pushing ADD).
     */
    private void addFeed(String boardId, String parent, String feedId, int type, String key, String target)
            throws JSONException {
        Map<String, Object> feed = backend.item(boardId, feedId);
        feed.put("type", type);
        feed.put(key, target);
        feed.put("board_id", boardId);
        for (String memberId : backend.list(boardId, "", "users")) {
            if (String.valueOf(backend.userId).equals(backend.get(boardId, memberId, "user_id"))) {
                feed.put("actor", memberId);
            }
        }
        Map<String, Object> board = backend.item(boardId, "");
        long sequence = board.get("last_feed_sequence") instanceof Number
                ? ((Number) board.get("last_feed_sequence")).longValue() + 1 : 1;
        board.put("last_feed_sequence", sequence);
        board.put("last_feed", feedId);
        feed.put("feed_sequence", sequence);
        feed.put("timestamp", System.currentTimeMillis());
        feed.put("created_time", feed.get("timestamp"));
        feed.put("updated_time", feed.get("timestamp"));
        backend.list(boardId, parent, "feeds").add(feedId);
        pushRow(listKey(boardId, parent, "feeds"), "feeds", feedId, "ADD");
        // the members' entries have it as their last feed (last_feed_timestamp: the chats list's time and order)
        for (String member : backend.list(boardId, "", "users")) {
            String reader = String.valueOf(backend.get(boardId, member, "user_id"));
            for (String[] entry : entries(boardId, reader)) {
                backend.item(reader, entry[1]).put("last_feed_timestamp", feed.get("timestamp"));
                pushRow(listKey(reader, "", entry[0]), entry[0], entry[1], "UPDATE");
            }
        }
    }

    private void createsUnder(String type, final String idKey, final String... properties) {
        handlers.put(type, req -> {
            String objectId = req.optString("object_id");
            String parent = isEmpty(req.optString("item_id")) ? req.optString("folder_id") : req.optString("item_id");
            String id = createItem(objectId, parent, properties[0], idKey, req.getJSONObject("data"));
            for (int i = 1; i < properties.length; i++) {
                backend.list(objectId, parent, properties[i]).add(id);
                pushRow(listKey(objectId, parent, properties[i]), properties[i], id, "ADD");
            }
            return ok(new JSONObject().put(idKey, id));
        });
    }

    private JSONObject deleteEach(JSONObject req, String key) throws JSONException, Refused {
        for (String id : strings(req.getJSONObject("data").optJSONArray(key))) {
            delete(req, id);
        }
        return ok(null);
    }

    private JSONObject setStatus(JSONObject req, String flag) throws JSONException, Refused {
        req.getJSONObject("data").put(flag, true);
        return update(req, req.optString("item_id"));
    }

    /**
     * Copies the item's values into a new item of the list (toBoard, parent, property); returns its id.
     */
    private String copy(String fromBoard, String itemId, String toBoard, String parent, String property)
            throws JSONException, Refused {
        Map<String, Object> source = backend.items.get(fromBoard + '\n' + itemId);
        if (source == null) {
            throw new Refused(404, "no such item: " + itemId);
        }
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                values.put(e.getKey(), e.getValue());
            }
        }
        if ("todos".equals(property)) {
            values.put("creator", memberOf(backend, isEmpty(toBoard) ? fromBoard : toBoard, backend.userId));
        }
        return createItem(isEmpty(toBoard) ? fromBoard : toBoard, parent, property, property + "_id", values);
    }

    /**
     * Copies each item named in data.<key> into the folder of data.to_board_id, a file with its pages; answers
     * {file_ids: [{id}]}.
     */
    private JSONObject copies(JSONObject req, String key, String property) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        String from = req.optString("object_id");
        String to = isEmpty(data.optString("to_board_id")) ? from : data.optString("to_board_id");
        JSONArray rows = new JSONArray();
        for (String id : strings(data.optJSONArray(key))) {
            String copyId = copy(from, id, to, req.optString("folder_id"), property);
            if ("files".equals(key)) {
                copyPages(from, id, to, copyId);
            }
            rows.put(new JSONObject().put("id", copyId));
        }
        return ok(new JSONObject().put("file_ids", rows));
    }

    /**
     * Copies the pages of the file into the copy of toBoard (each page's "file" the copy), its first_page the first.
     */
    private void copyPages(String fromBoard, String fileId, String toBoard, String copyId) throws JSONException, Refused {
        Map<String, Object> file = backend.item(toBoard, copyId);
        file.remove("first_page");
        for (String pageId : new ArrayList<>(backend.list(fromBoard, fileId, "pages"))) {
            String copy = copy(fromBoard, pageId, toBoard, copyId, "pages");
            backend.item(toBoard, copy).put("file", copyId);
            if (!file.containsKey("first_page")) {
                file.put("first_page", copy);
            }
        }
    }

    /**
     * Adds a reference item for each file or page id in the data keys to the list under the request's item.
     */
    private JSONObject references(JSONObject req, String property, String... keys) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        for (String key : keys) {
            for (String id : strings(data.optJSONArray(key))) {
                createItem(req.optString("object_id"), req.optString("item_id"), property, "reference_id",
                        new JSONObject().put("reference_files", new JSONArray().put(id)));
            }
        }
        return ok(null);
    }

    /**
     * BOARD_REORDER_TODO(src_todo, before_todo): moves the to-do right after before_todo (first when none).
     */
    private JSONObject reorderTodo(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        JSONObject data = req.getJSONObject("data");
        List<String> todos = backend.list(boardId, "", "todos");
        String src = data.optString("src_todo");
        if (!todos.remove(src)) {
            throw new Refused(404, "no such to-do: " + src);
        }
        todos.add(data.has("before_todo") ? todos.indexOf(data.optString("before_todo")) + 1 : 0, src);
        pushRow(listKey(boardId, "", "todos"), "todos", src, "UPDATE");
        return ok(null);
    }

    /**
     * UPDATE_BOARD_TAGS(tags [{name, string_value}]): sets each tag of the board, adding the new ones.
     */
    private JSONObject updateBoardTags(JSONObject req) throws JSONException {
        String boardId = req.optString("object_id");
        JSONArray tags = req.getJSONObject("data").optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            // A stored tag also holds its name and value as a tag item reads them (Tag: key, value).
            tag.putOpt("key", tag.opt("name")).putOpt("value", tag.opt("string_value"));
            String found = null;
            for (String id : backend.list(boardId, "", "tags")) {
                if (tag.optString("name").equals(backend.get(boardId, id, "name"))) {
                    found = id;
                }
            }
            if (found == null) {
                createItem(boardId, "", "tags", "tag_id", tag);
            } else {
                putAll(backend.item(boardId, found), tag);
                pushRow(listKey(boardId, "", "tags"), "tags", found, "UPDATE");
            }
        }
        return ok(null);
    }

    /**
     * A public link of what the request names, on the site's address, with its picture and download forms; each
     * carries the link's token (t), the download link last, as "&t=".
     */
    private JSONObject viewUrl(JSONObject req) throws JSONException {
        String path = site() + "/view/" + req.optString("object_id") + "/" + (++backend.nextId);
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        return ok(new JSONObject().put("url", path + "?t=" + token).put("picture_url", path + "/picture?t=" + token)
                .put("download_url", path + "/download?type=original&t=" + token));
    }

    /** The site's address: the app's base domain is a bare host:port, a test's web stand-in a whole URL. */
    private String site() {
        return domain != null && domain.contains("://") ? domain : "https://" + domain;
    }

    /**
     * POST_USER_ACTIVITY: kept in the user's activities; the audit-log subscribers get it as an event.
     */
    private JSONObject postActivity(JSONObject req) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        String id = createItem(req.optString("object_id"), "", "activities", "activity_id", data);
        JSONObject event = new JSONObject().put("action_id", data.optInt("action_type_id")).putOpt("board_id",
                data.opt("board_id")).put("feed_id", backend.nextId).put("extra_info", new JSONObject()
                .putOpt("detail", data.opt("detail")).put("activity_id", id));
        push(AUDIT, new JSONObject().put("audit_log", event));
        return ok(null);
    }

    private String newBoard(String ownerId) {
        String boardId = "board-" + (++backend.nextId);
        backend.item(boardId, "").put("owner", ownerId);
        return boardId;
    }

    /**
     * CREATE_RELATION_VIA_QR_TOKEN(qr_token, no_relation_board): a confirmed relation with the token's owner and
     * its board (none with no_relation_board: CONFIRM_RELATION makes it later); answers {board_id, relation_id}.
     */
    private JSONObject relationViaQrToken(JSONObject req) throws JSONException, Refused {
        String peer = tokenUser(req.getJSONObject("data").optString("qr_token"));
        String userId = req.optString("object_id");
        String boardId = req.getJSONObject("data").optBoolean("no_relation_board") ? null : newBoard(userId);
        JSONObject values = new JSONObject().put("user_id", peer).put("relation_status", 200)
                .putOpt("board_id", boardId);
        String id = createItem(userId, "", "relations", "relation_id", values);
        return ok(new JSONObject().putOpt("board_id", boardId).put("relation_id", id));
    }

    /**
     * INVITE_INTERNAL_USER(first_name, last_name, email, phone_number): a pending member of the org; one invited with
     * no name goes by the address or number it was invited by (its name).
     */
    private JSONObject inviteInternalUser(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        if (isEmpty(accountOf(data))) {
            throw new Refused(400, "email or phone number needed");
        }
        if (backend.findUser(data.optString("email"), data.optString("phone_number")) != null) {
            throw new Refused(409, "user already exists");
        }
        JSONObject user = new JSONObject(data.toString()).put("id", "user-" + (++backend.nextId)).put("user_type", 0)
                .put("status", 10);
        if (isEmpty(data.optString("first_name") + data.optString("last_name"))) {
            user.put("name", accountOf(data));
        }
        backend.addUser(user);
        backend.tokens.put("signup-" + backend.nextId, user.getString("id"));
        return ok(null);
    }

    /**
     * RETRIEVE_SHARED_BOARDS(user_id): the signed-in user's meets and boards that the other user owns or is a member
     * of, as boards [{id}].
     */
    private JSONObject sharedBoards(JSONObject req) throws JSONException {
        String userId = req.optString("object_id");
        String other = req.getJSONObject("data").optString("user_id");
        JSONArray rows = new JSONArray();
        LinkedHashSet<Object> seen = new LinkedHashSet<>();
        for (String list : new String[]{"meets", "boards"}) {
            for (String id : backend.list(userId, "", list)) {
                Object boardId = backend.get(userId, id, "board_id");
                if (boardId != null && seen.add(boardId) && (other.equals(backend.get(boardId.toString(), "", "owner"))
                        || !other.equals(memberItem(boardId.toString(), other)))) {
                    rows.put(new JSONObject().put("id", id));
                }
            }
        }
        return ok(new JSONObject().put("boards", rows));
    }

    /** The meet (its board's subscribers) hears the desktop share's status: 10 its page made, 0 its page gone. */
    private void desktopShareStatus(String boardId, int status, String pageId) throws JSONException {
        push("BOARD:" + boardId, new JSONObject().put("event", new JSONArray().put(new JSONObject()
                .put("name", "MEET_DS_STATUS_UPDATED").put("status", status).put("page_id", pageId))));
    }

    /**
     * The invitees sent (user_ids, emails, phone_numbers): users by id, or by the e-mail address or phone number of a
     * user; with invite, an address or number of no user is first invited to the org, as INVITE_INTERNAL_USER does.
     */
    private List<String> invitees(JSONObject data, boolean invite) throws JSONException, Refused {
        List<String> invitees = strings(data.optJSONArray("user_ids"));
        for (String key : new String[]{"email", "phone_number"}) {
            for (String account : strings(data.optJSONArray(key + "s"))) {
                JSONObject values = new JSONObject().put(key, account);
                if (invite && backend.findUser(values.optString("email"), values.optString("phone_number")) == null) {
                    inviteInternalUser(new JSONObject().put("data", values));
                }
                JSONObject user = backend.findUser(values.optString("email"), values.optString("phone_number"));
                if (user != null) {
                    invitees.add(user.getString("id"));
                }
            }
        }
        return invitees;
    }

    /**
     * MEET_INVITE(user_ids, emails, phone_nums): the invitees (users by id, or by the e-mail address or phone number of
     * a user, one no user has invited as a new user) become members of the meet's board, as invitees of a chat do;
     * every member's entry of the meet is pushed (UPDATE), as the board's members changed.
     */
    private JSONObject meetInvite(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        JSONObject data = req.getJSONObject("data");
        addMembers(boardId, invitees(data.putOpt("phone_numbers", data.opt("phone_nums")), true), 10);
        for (String member : backend.list(boardId, "", "users")) {
            String userId = String.valueOf(backend.get(boardId, member, "user_id"));
            for (String[] entry : entries(boardId, userId)) {
                pushRow(listKey(userId, "", entry[0]), entry[0], entry[1], "UPDATE");
            }
        }
        return ok(null);
    }

    /** MEET_LOCK / MEET_UNLOCK: the meet board's lock; everyone in the meet (its board's subscribers) hears of it. */
    private JSONObject lockMeet(JSONObject req, boolean locked) throws JSONException, Refused {
        JSONObject answer = setBoard(req, new JSONObject().put("is_locked", locked));
        push("BOARD:" + req.optString("object_id"), new JSONObject().put("event", new JSONArray().put(new JSONObject()
                .put("name", "MEET_LOCK_STATUS_CHANGED"))));
        return answer;
    }

    /** SET_HOST / RECLAIM_HOST: the meet board's host; everyone in the meet hears, as for its presenter. */
    private JSONObject setHost(JSONObject req, String rosterId) throws JSONException, Refused {
        return setMeetRole(req, "host", rosterId, "MEET_HOST_CHANGED");
    }

    /** SET_PRESENTER: the meet board's presenter; everyone in the meet (its board's subscribers, each client) hears. */
    private JSONObject setPresenter(JSONObject req, String rosterId) throws JSONException, Refused {
        return setMeetRole(req, "presenter", rosterId, "MEET_PRESENTER_CHANGED");
    }

    private JSONObject setMeetRole(JSONObject req, String role, String rosterId, String event)
            throws JSONException, Refused {
        JSONObject answer = setBoard(req, new JSONObject().put(role, rosterId));
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == backend) {
                client.push("BOARD:" + req.optString("object_id"), new JSONObject().put("event", new JSONArray()
                        .put(new JSONObject().put("name", event))));
            }
        }
        return answer;
    }

    private JSONObject setBoard(JSONObject req, JSONObject values) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        if (backend.items.get(boardId + '\n') == null) {
            throw new Refused(404, "no such board: " + boardId);
        }
        putAll(backend.item(boardId, ""), values);
        return ok(null);
    }

    /**
     * START_MEET(topic, board_id, meet_key, ...): starts the meet of that board (a new one when none is
     * given) with the signed-in user as the first roster; answers {board_id, meet_key}.
     */
    private JSONObject startMeet(JSONObject req) throws JSONException {
        return startMeet(req, backend.userId);
    }

    /** START_MEET from that user's device: she is the meet's first roster, its host. */
    private JSONObject startMeet(JSONObject req, String starter) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        String boardId = isEmpty(data.optString("board_id")) ? meetBoard(data.optString("meet_key")) : data.optString("board_id");
        if (isEmpty(boardId)) {
            boardId = newBoard(backend.userId);
            backend.item(boardId, "").put("meet_key", String.valueOf(100000000 + backend.nextId));
            backend.item(boardId, "").put("scheduled_start_time", System.currentTimeMillis());
            // its starter is the new meet board's owner member (its host), as for a scheduled one
            createItem(boardId, "", "users", "member_id", new JSONObject().put("user_id", backend.userId).put("status", 0)
                    .put("membership_status", 100).put("access_type", 300));
            // and has its entry in her meets and boards, as for a scheduled one
            hostEntry(boardId, new JSONObject().put("topic", data.optString("topic"))
                    .put("scheduled_start_time", backend.get(boardId, "", "scheduled_start_time")));
        }
        Map<String, Object> board = backend.item(boardId, "");
        board.put("is_meet", true);
        board.put("is_lock_enabled", true);
        board.put("topic", data.optString("topic"));
        board.put("meet_ended", false);
        // a call's tags (API_MXCallFlag) are its board's, as UPDATE_BOARD_TAGS stores them
        updateBoardTags(new JSONObject().put("object_id", boardId).put("data", data));
        meetFeed(data, 802, boardId);
        meetEntriesStarted(boardId, true);
        if (data.optBoolean("iscall")) {
            ringsUntilAnswered(boardId, board.get("meet_start_time"));
        }
        return enterMeet(boardId, new JSONObject().put("user_id", starter).put("is_host", true));
    }

    /**
     * A call rings its callee for RING_MS of the phone's clock (as the ring screen does): if by then nobody but its
     * caller is in the meet, still running since that start, its join-status subscribers hear that the callee did not
     * join (MEET_STATUS_USER_NOT_JOINED).
     */
    private void ringsUntilAnswered(final String boardId, final Object started) {
        final Backend b = backend;
        final String caller = backend.userId;
        mainHandler.postDelayed(() -> {
            synchronized (b) {
                if (!Boolean.FALSE.equals(b.get(boardId, "", "meet_ended"))
                        || !started.equals(b.get(boardId, "", "meet_start_time"))) {
                    return;
                }
                for (String id : b.list(boardId, "", "rosters")) {
                    if (!caller.equals(b.get(boardId, id, "user_id"))) {
                        return;
                    }
                }
                try {
                    meetStatusToAll(b, boardId, "MEET_STATUS_USER_NOT_JOINED");
                } catch (JSONException e) {
                    Log.e(TAG, "ringsUntilAnswered", e);
                }
            }
        }, RING_MS);
    }

    /** A meet's join status (its event's name) to its subscribers on every stand-in of the backend. */
    private static void meetStatusToAll(Backend b, String boardId, String name) throws JSONException {
        if (!Boolean.FALSE.equals(b.get(boardId, "", "meet_ended"))) {
            return;
        }
        JSONObject status = new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name)));
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                client.push(MEET_STATUS + b.get(boardId, "", "meet_key"), status);
            }
        }
    }

    /**
     * The meet's start or end in every member's entry of it (their "meets" / "boards" rows: is_meet_started,
     * is_meet_ended, and when it started / ended, meet_start_time / meet_end_time, also on the board for meetView;
     * an instant meet's end is its scheduled_end_time too).
     */
    private void meetEntriesStarted(String boardId, boolean started) throws JSONException {
        Map<String, Object> board = backend.item(boardId, "");
        board.put(started ? "meet_start_time" : "meet_end_time", System.currentTimeMillis());
        if (started) {
            board.put("meet_end_time", 0L);
        } else if (board.get("scheduled_end_time") == null) {
            // an instant meet (no scheduled end) is held to have been scheduled until it ended
            board.put("scheduled_end_time", board.get("meet_end_time"));
        }
        meetEntries(boardId, new JSONObject().put("is_meet_started", started).put("is_meet_ended", !started)
                .put("meet_start_time", board.get("meet_start_time")).put("meet_end_time", board.get("meet_end_time"))
                .putOpt("scheduled_end_time", board.get("scheduled_end_time")));
    }

    /**
     * Values of a meet in every member's entry of it (their "meets" / "boards" rows), pushed (UPDATE) to every client,
     * so an open list of them hears it.
     */
    private void meetEntries(String boardId, JSONObject values) throws JSONException {
        List<String> userIds = new ArrayList<>();
        userIds.add(String.valueOf(backend.get(boardId, "", "owner")));
        for (String member : backend.list(boardId, "", "users")) {
            userIds.add(String.valueOf(backend.get(boardId, member, "user_id")));
        }
        for (String userId : new LinkedHashSet<>(userIds)) {
            for (String[] entry : entries(boardId, userId)) {
                putAll(backend.item(userId, entry[1]), values);
                pushRowToAll(listKey(userId, "", entry[0]), entry[0], entry[1], "UPDATE");
            }
        }
    }

    private JSONObject enterMeet(String boardId, JSONObject roster) throws JSONException {
        // in the meet: invite_response 2 (joined); 0 while waiting to be let in
        createItem(boardId, "", "rosters", "roster_id", roster.put("invite_response", roster.has("waiting_room_status") ? 0 : 2));
        String meetKey = String.valueOf(backend.get(boardId, "", "meet_key"));
        push(MEET_STATUS + meetKey, new JSONObject().put("event", new JSONArray().put(new JSONObject()
                .put("name", "MEET_STATUS_USER_DID_JOINED"))));
        return ok(new JSONObject().put("board_id", boardId).put("meet_key", meetKey));
    }

    /**
     * JOIN_MEET(meet_key, my_roster_name, my_roster_email, password): joins a started meet (a locked one: waits in
     * its waiting room, waiting_room_status 10); one not started yet is refused with 60010, one ended with 60020.
     */
    private JSONObject joinMeet(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        String boardId = meetBoard(data.optString("meet_key"));
        if (isEmpty(boardId)) {
            throw new Refused(404, "no such meet");
        }
        Object ended = backend.get(boardId, "", "meet_ended");
        if (!Boolean.FALSE.equals(ended)) {
            throw ended == null ? new Refused(60010, "meet not started") : new Refused(60020, "meet ended");
        }
        Object password = backend.get(boardId, "", "password");
        if (password != null && !password.equals(data.optString("password"))) {
            throw new Refused(403, "wrong meet password");
        }
        JSONObject roster = new JSONObject().putOpt("user_id", backend.userId)
                .put("name", data.optString("my_roster_name")).put("email", data.optString("my_roster_email"));
        if (Boolean.TRUE.equals(backend.get(boardId, "", "is_locked"))) {
            // a locked meet holds the joiner in its waiting room
            roster.put("waiting_room_status", 10);
        }
        return enterMeet(boardId, roster);
    }

    /**
     * LEAVE_MEET / END_MEET(meet_key): the signed-in user's roster leaves; ending also ends the meet (MEET_ENDED to
     * the join-status and board subscribers); a meet recorded (SET_RECORDING_STATE) gets its recording then: a small
     * file in the core's folder, a resource of its board (its "resources"; name, content_path, url), which the board
     * names as meet_record_resource.
     */
    private JSONObject leaveMeet(JSONObject req, boolean end) throws JSONException, Refused {
        String meetKey = req.getJSONObject("data").optString("meet_key");
        String boardId = meetBoard(meetKey);
        if (isEmpty(boardId)) {
            throw new Refused(404, "no such meet");
        }
        for (String id : new ArrayList<>(backend.list(boardId, "", "rosters"))) {
            if (end || String.valueOf(backend.userId).equals(backend.get(boardId, id, "user_id"))) {
                backend.list(boardId, "", "rosters").remove(id);
                pushRow(listKey(boardId, "", "rosters"), "rosters", id, "DELETE");
            }
        }
        if (end) {
            backend.item(boardId, "").put("meet_ended", true);
            if (backend.get(boardId, "", "recording_status") != null) {
                java.io.File file = new java.io.File(folder, "recording-" + boardId + ".mp4");
                try {
                    java.nio.file.Files.write(file.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
                } catch (IOException e) {
                    throw new Refused(500, e.getMessage());
                }
                JSONObject recording = new JSONObject().put("name", backend.get(boardId, "", "topic") + ".mp4")
                        .put("content_path", file.getPath()).put("content_length", file.length())
                        .put("url", site() + "/view/" + boardId + "/" + file.getName());
                backend.item(boardId, "").put("meet_record_resource",
                        createItem(boardId, "", "resources", "resource_id", recording));
            }
            meetEntriesStarted(boardId, false);
            push(MEET_STATUS + meetKey, new JSONObject().put("event", new JSONArray().put(new JSONObject()
                    .put("name", "MEET_ENDED"))));
            // Everyone in the meet (its board's subscribers) hears that it ended.
            push("BOARD:" + boardId, new JSONObject().put("event", new JSONArray().put(new JSONObject()
                    .put("name", "MEET_ENDED"))));
        }
        return ok(null);
    }

    /**
     * USER_QUERY_USERBOARD_BY_MEET_KEY(meet_key): the user's entry for the meet in their "meets" list; a
     * user with no entry (a guest, or someone not invited) gets a view of the meet outside their lists, a call's
     * callee among them: the view names the meet's owner (the caller) as her inviter, a member of its board.
     */
    private JSONObject userBoardByMeetKey(JSONObject req) throws JSONException, Refused {
        String userId = req.optString("object_id");
        String meetKey = req.getJSONObject("data").optString("meet_key");
        String boardId = meetBoard(meetKey);
        if (isEmpty(boardId)) {
            throw new Refused(404, "no such meet");
        }
        for (String id : backend.list(userId, "", "meets")) {
            if (boardId.equals(backend.get(userId, id, "board_id"))) {
                return ok(new JSONObject().put("id", id));
            }
        }
        return ok(new JSONObject().put("id", meetView(userId, boardId, meetKey)));
    }

    private String userBoardOf(String boardId) {
        for (String[] entry : entries(boardId, backend.userId)) {
            if ("meets".equals(entry[0])) {
                return entry[1];
            }
        }
        return meetView(backend.userId, boardId, String.valueOf(backend.get(boardId, "", "meet_key")));
    }

    private String meetView(String userId, String boardId, String meetKey) {
        String id = "meetview-" + boardId;
        Map<String, Object> view = backend.item(userId, id);
        view.put("board_id", boardId);
        view.put("inner_board_id", boardId);
        view.put("is_meet", true);
        view.put("meet_session_key", meetKey);
        view.put("meet_url", meetUrl(meetKey));
        view.put("inviter", memberItem(boardId, String.valueOf(backend.get(boardId, "", "owner"))));
        view.put("meet_topic", backend.get(boardId, "", "topic"));
        view.put("scheduled_start_time", backend.get(boardId, "", "scheduled_start_time"));
        view.put("scheduled_end_time", backend.get(boardId, "", "scheduled_end_time"));
        view.put("is_meet_started", Boolean.FALSE.equals(backend.get(boardId, "", "meet_ended")));
        view.put("is_meet_ended", Boolean.TRUE.equals(backend.get(boardId, "", "meet_ended")));
        view.put("meet_start_time", backend.get(boardId, "", "meet_start_time"));
        view.put("meet_end_time", backend.get(boardId, "", "meet_end_time"));
        return id;
    }

    /**
     * QUERY_MEET_STATUS_BY_ACCOUNT(meet_key): {board_id, meet_status} of the meet for the signed-in user.
     */
    private JSONObject meetStatus(JSONObject req) throws JSONException, Refused {
        String boardId = meetBoard(req.getJSONObject("data").optString("meet_key"));
        if (isEmpty(boardId)) {
            throw new Refused(404, "no such meet");
        }
        String status = "MEET_STATUS_USER_NOT_JOINED";
        if (Boolean.TRUE.equals(backend.get(boardId, "", "meet_ended"))) {
            status = "MEET_ENDED";
        } else {
            for (String id : backend.list(boardId, "", "rosters")) {
                if (String.valueOf(backend.userId).equals(backend.get(boardId, id, "user_id"))) {
                    status = "MEET_STATUS_USER_DID_JOINED";
                }
            }
        }
        return ok(new JSONObject().put("board_id", boardId).put("meet_status", status));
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
        if (backend == null || objectId == null) {
            return null;
        }
        synchronized (backend) {
            if ("my_signee".equals(key)) {
                return mySignee(objectId, itemId);
            }
            if ("is_myself".equals(key)) {
                // Depends on who reads: true for the signed-in user's profile and member items.
                return backend.userId != null && backend.userId.equals(backend.get(objectId, itemId, "user_id"));
            }
            if ("original_recurrent_meet_userboard".equals(key)
                    && Boolean.TRUE.equals(backend.get(objectId, itemId, "is_recurring_meet"))) {
                // a recurring meet's entry is the series' own: its original entry is itself
                return itemId;
            }
            if ("assign_to_me_todo".equals(key) && isEmpty(itemId)) {
                return assignedToMe(objectId);
            }
            if (("meet".equals(key) || "base_object".equals(key)) && backend.get(objectId, itemId, "meet_board") != null
                    && backend.userId != null) {
                // a meet feed names the reader's own entry of the meet (their "meets" row, else their view of it)
                return userBoardOf(String.valueOf(backend.get(objectId, itemId, "meet_board")));
            }
            Object meet = meetValue(objectId, itemId, key);
            if (meet != null) {
                return meet;
            }
            if ("user_board".equals(key) && isEmpty(itemId) && backend.userId != null) {
                // any board's user_board: the reader's entry of it in their lists
                for (String[] entry : entries(objectId, backend.userId)) {
                    return entry[1];
                }
            }
            if ("owner".equals(key) || "is_owner".equals(key) || "self_board_user".equals(key)
                    || "is_owner_eligible".equals(key)) {
                return ownerValue(objectId, itemId, key);
            }
            Object users = backend.get(objectId, "", "users");
            if ("access_type".equals(key) && isEmpty(itemId) && users instanceof List) {
                // A board's access type is the reader's: what their member item of it holds.
                for (Object id : (List<?>) users) {
                    if (String.valueOf(backend.userId).equals(backend.get(objectId, String.valueOf(id), "user_id"))) {
                        return backend.get(objectId, String.valueOf(id), "access_type");
                    }
                }
            }
            Object value = backend.get(objectId, itemId, key);
            if (value == null && !isEmpty(itemId) && objectId.startsWith("board-")
                    && ("board_id".equals(key) || "binder_id".equals(key))) {
                // An item of a board knows its board.
                return objectId;
            }
            return value != null ? value : memberProfile(objectId, itemId, key);
        }
    }

    /**
     * The to-dos of the board assigned to the signed-in user (its own id, or its member item of the board).
     */
    private List<String> assignedToMe(String boardId) {
        List<String> mine = new ArrayList<>();
        if (backend.userId == null) {
            return mine;
        }
        List<String> me = new ArrayList<>();
        me.add(backend.userId);
        for (String memberId : backend.list(boardId, "", "users")) {
            if (backend.userId.equals(backend.get(boardId, memberId, "user_id"))) {
                me.add(memberId);
            }
        }
        for (String todoId : backend.list(boardId, "", "todos")) {
            if (me.contains(String.valueOf(backend.get(boardId, todoId, "assignee")))) {
                mine.add(todoId);
            }
        }
        return mine;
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
        return value instanceof Number ? ((Number) value).longValue() != 0 : "true".equals(value) || "1".equals(value);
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

    // ---- the user's timeline (core caches)

    private void coreHandlers() {
        handlers.put("RETRIEVE_TIMELINE_V1", this::timeline);
    }

    /**
     * RETRIEVE_TIMELINE_V1(object = user; option except_meet): the user's binder entries (the user's "boards" list) as
     * boards[]{id, board_id, real_board_id}, meet entries left out with except_meet. As a long request the list's later
     * ADD/UPDATE/DELETE rows are pushed.
     */
    private JSONObject timeline(JSONObject req) throws JSONException {
        String userId = req.optString("object_id");
        if (req.optBoolean("long_request")) {
            synchronized (this) {
                subscriptions.put(req.getString("request_id"), listKey(userId, "", "boards"));
            }
        }
        JSONArray options = req.optJSONArray("options");
        boolean exceptMeet = options != null && options.toString().contains("\"except_meet\"");
        JSONArray rows = new JSONArray();
        for (String id : backend.list(userId, "", "boards")) {
            if (exceptMeet && Boolean.TRUE.equals(backend.get(userId, id, "is_meet"))) {
                continue;
            }
            Object boardId = backend.get(userId, id, "board_id");
            rows.put(new JSONObject().put("id", id).putOpt("board_id", boardId).putOpt("real_board_id", boardId));
        }
        return ok(new JSONObject().put("boards", rows));
    }

    // ---- a live meet's state beside its media: roster mutes, recording state, dial-in numbers, the reader's roster and
    // who holds the host and presenter roles (meet-core)

    /** The stand-ins made so far: a test's peer acts on the current backend and pushes to those on it. */
    private static final List<java.lang.ref.WeakReference<MxBinderSdkCoreWrapper>> MEET_CLIENTS = new ArrayList<>();

    private void meetHandlers() {
        synchronized (MxBinderSdkCoreWrapper.class) {
            MEET_CLIENTS.add(new java.lang.ref.WeakReference<>(this));
        }
        handlers.put("MUTE_V2", req -> muteRosters(req, req.getJSONObject("data").optJSONArray("roster_ids"), true));
        handlers.put("UNMUTE_V2", req -> muteRosters(req, req.getJSONObject("data").optJSONArray("roster_ids"), false));
        handlers.put("MUTE_ALL_V2", req -> muteRosters(req, null, true));
        handlers.put("SET_RECORDING_STATE", req -> {
            int state = req.getJSONObject("data").optInt("state");
            JSONObject answer = setBoard(req, new JSONObject().put("recording_status", state));
            // everyone in the meet (its board's subscribers) hears of it, as of a lock
            push("BOARD:" + req.optString("object_id"), new JSONObject().put("event", new JSONArray().put(
                    new JSONObject().put("name", "MEET_RECORDING_UPDATE").put("status", state))));
            return answer;
        });
        handlers.put("LOGIN_ANONYMOUS", this::loginAnonymous);
        handlers.put("GET_COMMENT_ROSTER", req -> creatorRoster(req, "comment_id", "actor"));
        handlers.put("GET_FILE_ROSTER", req -> creatorRoster(req, "file_id", "creator"));
        handlers.put("READ_ORG_TELEPHONY_DOMAIN", req -> ok(new JSONObject().putOpt("telephone_conf",
                backend.get(backend.orgId, "", "telephone_conf"))));
    }

    /**
     * Another participant (userId, shown as name) joins the running meet of that key from their own device, as
     * a test's peer: a roster of the meet, pushed to the meet's roster listeners. Returns the roster's item id.
     */
    public static synchronized String peerJoinsMeet(String meetKey, String userId, String name) throws JSONException {
        return peerEnters(meetKey, userId, name, false);
    }

    /**
     * The peer knocks on the meet of that key: its roster waits to be let in (waiting_room_status 10, not joined),
     * pushed like peerJoinsMeet; answers the roster id.
     */
    public static synchronized String peerKnocks(String meetKey, String userId, String name) throws JSONException {
        return peerEnters(meetKey, userId, name, true);
    }

    private static String peerEnters(String meetKey, String userId, String name, boolean waits) throws JSONException {
        Backend b = current;
        String boardId = meetBoardOf(b, meetKey);
        String id = "roster-" + (++b.nextId);
        Map<String, Object> roster = b.item(boardId, id);
        roster.put("user_id", userId);
        roster.put("name", name);
        roster.put("invite_response", waits ? 0 : 2);
        if (waits) {
            roster.put("waiting_room_status", 10);
        }
        roster.put("created_time", System.currentTimeMillis());
        b.list(boardId, "", "rosters").add(id);
        pushRoster(b, boardId, id, "ADD");
        return id;
    }

    /**
     * The peer in the meet of that key makes that roster (its own, or another's) the presenter from their own device
     * (SET_PRESENTER), heard by everyone in the meet.
     */
    public static synchronized void peerSetsPresenter(String meetKey, String rosterId) throws Exception {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                client.setPresenter(new JSONObject().put("object_id", meetBoardOf(current, meetKey)), rosterId);
                return;
            }
        }
    }

    /**
     * The host of the meet of that key hands the host role to that roster from their own device (SET_HOST), heard by
     * everyone in the meet.
     */
    public static synchronized void peerSetsHost(String meetKey, String rosterId) throws Exception {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                client.setHost(new JSONObject().put("object_id", meetBoardOf(current, meetKey)), rosterId);
                return;
            }
        }
    }

    /**
     * The meet's host (its board's owner) starts the meet of that key from another device of theirs (START_MEET), heard
     * by every client.
     */
    public static synchronized void peerStartsMeet(String meetKey) throws Exception {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                String boardId = meetBoardOf(current, meetKey);
                Object owner = current.get(boardId, "", "owner");
                client.startMeet(new JSONObject().put("data", new JSONObject().put("board_id", boardId)
                        .put("topic", current.get(boardId, "", "topic"))),
                        owner != null ? owner.toString() : current.userId);
                return;
            }
        }
    }

    /**
     * The callee declines the call of that key ringing on her own device (the ring screen's Decline: DECLINE_BOARD of
     * the call's board), heard by its caller.
     */
    public static synchronized void peerDeclinesCall(String meetKey) throws JSONException {
        meetStatusToAll(current, meetBoardOf(current, meetKey), "MEET_STATUS_USER_DID_DECLINED");
    }

    /**
     * The peer's rosters leave the meet of that key (they hang up), pushed like peerJoinsMeet.
     */
    public static synchronized void peerLeavesMeet(String meetKey, String userId) throws JSONException {
        Backend b = current;
        String boardId = meetBoardOf(b, meetKey);
        for (String id : new ArrayList<>(b.list(boardId, "", "rosters"))) {
            if (userId.equals(b.get(boardId, id, "user_id"))) {
                b.list(boardId, "", "rosters").remove(id);
                pushRoster(b, boardId, id, "DELETE");
            }
        }
    }

    /**
     * The server ends the meet of that key itself (its time limit, or an end from elsewhere): the meet is ended (its
     * rosters kept as its record, so its host still reads as host), its members' entries read it ended, as on END_MEET,
     * and MEET_ENDED goes to its join-status and board subscribers.
     */
    public static synchronized void serverEndsMeet(String meetKey) throws JSONException {
        Backend b = current;
        String boardId = meetBoardOf(b, meetKey);
        b.item(boardId, "").put("meet_ended", true);
        JSONObject ended = new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", "MEET_ENDED")));
        boolean entries = true;
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                if (entries) {
                    // one stand-in acts for the server: the entries' UPDATE goes to every client of the backend
                    client.meetEntriesStarted(boardId, false);
                    entries = false;
                }
                client.push(MEET_STATUS + meetKey, ended);
                client.push("BOARD:" + boardId, ended);
            }
        }
    }

    private static String meetBoardOf(Backend b, String meetKey) {
        for (Map.Entry<String, Map<String, Object>> e : b.items.entrySet()) {
            if (e.getKey().endsWith("\n") && meetKey.equals(e.getValue().get("meet_key"))) {
                return e.getKey().substring(0, e.getKey().length() - 1);
            }
        }
        throw new IllegalArgumentException("no such meet: " + meetKey);
    }

    private static void pushRoster(Backend b, String boardId, String rosterId, String operation) throws JSONException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                client.pushRow(listKey(boardId, "", "rosters"), "rosters", rosterId, operation);
            }
        }
    }

    /**
     * A meet board's values that depend on who reads and on who holds the host and presenter roles: for the board,
     * myself_roster (the signed-in user's roster), host_roster (set by SET_HOST / RECLAIM_HOST, else the roster that
     * started the meet), presenter_roster (set by SET_PRESENTER, else the host), is_host and is_presenter (the reader's
     * roster holds the role); for one of its rosters (also one that just left), its participant id (id: the
     * roster's item id), is_host and is_presenter. Null for any other value.
     */
    private Object meetValue(String boardId, String itemId, String key) {
        if (!Boolean.TRUE.equals(backend.get(boardId, "", "is_meet"))) {
            return null;
        }
        boolean ofBoard = isEmpty(itemId);
        if (!ofBoard && !("id".equals(key) || "is_host".equals(key) || "is_presenter".equals(key))) {
            return null;
        }
        String roster = ofBoard ? myRoster(boardId) : itemId;
        if (!ofBoard && (!itemId.startsWith("roster-") || backend.items.get(boardId + '\n' + itemId) == null)) {
            return null;
        }
        switch (key) {
            case "id":
                return itemId;
            case "myself_roster":
                return roster;
            case "host_roster":
                return hostRoster(boardId);
            case "presenter_roster":
                return presenterRoster(boardId);
            case "is_host":
                return roster != null && roster.equals(hostRoster(boardId));
            case "is_presenter":
                return roster != null && roster.equals(presenterRoster(boardId));
            case "user_board":
                // the signed-in user's entry for the meet: in their lists, else their view of it
                return ofBoard && backend.userId != null ? userBoardOf(boardId) : null;
            default:
                return null;
        }
    }

    /**
     * GET_COMMENT_ROSTER / GET_FILE_ROSTER(meet board, comment_id / file_id): the roster_id of the meet's (latest)
     * roster of the user who made it; its actor / creator names a member of the board, or the user.
     */
    private JSONObject creatorRoster(JSONObject req, String idKey, String creatorKey) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        String creator = String.valueOf(backend.get(boardId, req.getJSONObject("data").optString(idKey), creatorKey));
        String userId = backend.list(boardId, "", "users").contains(creator)
                ? String.valueOf(backend.get(boardId, creator, "user_id")) : creator;
        String roster = null;
        for (String id : backend.list(boardId, "", "rosters")) {
            if (userId.equals(backend.get(boardId, id, "user_id"))) {
                roster = id;
            }
        }
        if (roster == null) {
            throw new Refused(404, "no roster of " + userId);
        }
        return ok(new JSONObject().put("roster_id", roster));
    }

    /** The signed-in user's latest roster in the meet, or null. */
    private String myRoster(String boardId) {
        String mine = null;
        for (String id : backend.list(boardId, "", "rosters")) {
            if (backend.userId != null && backend.userId.equals(backend.get(boardId, id, "user_id"))) {
                mine = id;
            }
        }
        return mine;
    }

    private String hostRoster(String boardId) {
        List<String> rosters = backend.list(boardId, "", "rosters");
        Object host = backend.get(boardId, "", "host");
        if (host != null && rosters.contains(host.toString())) {
            return host.toString();
        }
        for (String id : rosters) {
            if (Boolean.TRUE.equals(backend.get(boardId, id, "is_host"))) {
                return id;
            }
        }
        return null;
    }

    private String presenterRoster(String boardId) {
        Object presenter = backend.get(boardId, "", "presenter");
        if (presenter != null && backend.list(boardId, "", "rosters").contains(presenter.toString())) {
            return presenter.toString();
        }
        return hostRoster(boardId);
    }

    /**
     * LOGIN_ANONYMOUS: signs in a new guest (no account, no password) and answers its session_key.
     */
    private JSONObject loginAnonymous(JSONObject req) throws JSONException {
        String guestId = "guest-" + (++backend.nextId);
        backend.item(guestId, "").put("user_type", 200);
        String sessionKey = java.util.UUID.randomUUID().toString();
        backend.tokens.put(sessionKey, guestId);
        signIn(guestId);
        return ok(new JSONObject().put("user_id", guestId).put("session_key", sessionKey));
    }

    /**
     * MUTE_V2 / UNMUTE_V2(board, roster_ids), MUTE_ALL_V2(board: every roster but the signed-in user's): sets the
     * rosters' is_voip_muted and pushes their UPDATE.
     */
    private JSONObject muteRosters(JSONObject req, JSONArray rosterIds, boolean muted) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        List<String> ids = rosterIds != null ? strings(rosterIds) : new ArrayList<>(backend.list(boardId, "", "rosters"));
        for (String id : ids) {
            if (backend.items.get(boardId + '\n' + id) == null) {
                throw new Refused(404, "no such roster: " + id);
            }
            if (rosterIds == null && String.valueOf(backend.userId).equals(backend.get(boardId, id, "user_id"))) {
                continue;
            }
            backend.item(boardId, id).put("is_voip_muted", muted);
            pushRow(listKey(boardId, "", "rosters"), "rosters", id, "UPDATE");
        }
        return ok(null);
    }

    // ---- pages and signature files (area-pages): an uploaded image file becomes one page showing the image; a
    // signature file gets copies of its file's pages and is 10 (being prepared), 20 (sent), 30 (signed by all) or
    // 40 (declined); a signee is the user named by user_id (its actor) with the elements assigned to it; the
    // resources sent with an element can be fetched by their names.

    private void pageHandlers() {
        for (String type : new String[]{"CREATE_FILE", "UPLOAD_ORIGINAL_FILE"}) {
            final RequestHandler base = handlers.get(type);
            handlers.put(type, req -> {
                // a link sent with no name is named by its address, the file and its page
                JSONObject data = req.getJSONObject("data");
                if ("url".equals(data.optString("type")) && isEmpty(data.optString("name"))) {
                    data.put("name", data.optString("url"));
                }
                JSONObject answer = base.handle(req);
                makeImagePage(req.optString("object_id"), answer.getJSONObject("data").optString("file_id"),
                        req.getJSONObject("data"));
                return answer;
            });
        }
        final RequestHandler createSignatureFile = handlers.get("CREATE_SIGNATURE_FILE");
        handlers.put("CREATE_SIGNATURE_FILE", req -> {
            JSONObject answer = createSignatureFile.handle(req);
            String boardId = req.optString("object_id");
            String fileId = answer.getJSONObject("data").optString("signature_file_id");
            Map<String, Object> file = backend.item(boardId, fileId);
            file.put("status", 10);
            file.put("creator", memberOf(backend, boardId, backend.userId));
            // the name the signer gave the signature file, else the copied file's own
            if (!isEmpty(req.getJSONObject("data").optString("name"))) {
                file.put("name", req.getJSONObject("data").optString("name"));
            }
            copyPages(boardId, req.optString("item_id"), boardId, fileId);
            return answer;
        });
        final RequestHandler createSignee = handlers.get("CREATE_SIGNEE");
        handlers.put("CREATE_SIGNEE", req -> {
            JSONObject answer = createSignee.handle(req);
            String signee = answer.getJSONObject("data").optString("signee_id");
            String userId = req.getJSONObject("data").optString("user_id");
            backend.item(req.optString("object_id"), signee).put("current_signature", req.optString("item_id"));
            backend.item(req.optString("object_id"), signee).put("actor",
                    memberItem(req.optString("object_id"), isEmpty(userId) ? backend.userId : userId));
            return answer;
        });
        for (String type : new String[]{"CREATE_ELEMENT", "UPDATE_ELEMENT"}) {
            final RequestHandler base = handlers.get(type);
            handlers.put(type, req -> {
                String boardId = req.optString("object_id");
                String before = "CREATE_ELEMENT".equals(type) ? null : signeeOf(boardId, req.optString("item_id"));
                JSONObject answer = base.handle(req);
                String element = "CREATE_ELEMENT".equals(type) ? answer.getJSONObject("data").optString("element_id") : req.optString("item_id");
                keepResources(backend.item(boardId, element), req.getJSONObject("data"));
                String after = signeeOf(boardId, element);
                if (!isEmpty(after)) {
                    // the field names its signee (as SignatureElement.getSignee reads it), whether given the signee or its actor
                    backend.item(boardId, element).put("element_signature_signee", after);
                }
                if (!isEmpty(before) && !before.equals(after)) {
                    backend.list(boardId, before, "elements").remove(element);
                    backend.item(boardId, before).put("elements_count", backend.list(boardId, before, "elements").size());
                }
                if (!isEmpty(after) && !backend.list(boardId, after, "elements").contains(element)) {
                    backend.list(boardId, after, "elements").add(element);
                    backend.item(boardId, after).put("elements_count", backend.list(boardId, after, "elements").size());
                }
                return answer;
            });
        }
        final RequestHandler deleteElement = handlers.get("DELETE_ELEMENT");
        handlers.put("DELETE_ELEMENT", req -> {
            String boardId = req.optString("object_id");
            String signee = signeeOf(boardId, req.optString("item_id"));
            JSONObject answer = deleteElement.handle(req);
            if (signee != null) {
                backend.item(boardId, signee).put("elements_count", backend.list(boardId, signee, "elements").size());
            }
            return answer;
        });
        final RequestHandler finalize = handlers.get("FINALIZE_SIGNATURE_FILE");
        handlers.put("FINALIZE_SIGNATURE_FILE", req -> {
            req.getJSONObject("data").put("status", 20);
            JSONObject answer = finalize.handle(req);
            // the sent signature file is said in the chat: a 1200 feed naming it
            String boardId = req.optString("object_id");
            String feedId = "feed-" + (++backend.nextId);
            backend.item(boardId, feedId).put("feed_original_signature_file", req.optString("item_id"));
            backend.item(boardId, feedId).put("signature_name", backend.get(boardId, req.optString("item_id"), "name"));
            addFeed(boardId, "", feedId, 1200, "feed_signature_file", req.optString("item_id"));
            return answer;
        });
        final RequestHandler decline = handlers.get("DECLINE_SIGNATURE");
        handlers.put("DECLINE_SIGNATURE", req -> {
            String signee = mySignee(req.optString("object_id"), req.optString("item_id"));
            if (signee != null) {
                backend.item(req.optString("object_id"), signee).put("msg", req.getJSONObject("data").optString("message"));
                // a declining signee has submitted with no signed fields: the app reads her DECLINED, with the reason
                backend.item(req.optString("object_id"), signee).put("is_submitted", true);
                backend.item(req.optString("object_id"), signee).put("updated_time", System.currentTimeMillis());
            }
            req.getJSONObject("data").put("status", 40);
            return decline.handle(req);
        });
        // A page's vector (a web page's html, vector_data) is fetched as a file: vector_path.
        final RequestHandler retrieve = handlers.get("RETRIEVE_PROPERTY");
        handlers.put("RETRIEVE_PROPERTY", req -> {
            JSONObject answer = retrieve.handle(req);
            Object html = backend.get(req.optString("object_id"), req.optString("item_id"), "vector_data");
            JSONArray names = req.getJSONObject("data").optJSONArray("properties");
            if (html != null && names != null && names.toString().contains("\"vector_path\"")) {
                try {
                    java.io.File file = java.io.File.createTempFile("vector", ".html");
                    java.nio.file.Files.write(file.toPath(), String.valueOf(html).getBytes("UTF-8"));
                    answer.getJSONObject("data").put("vector_path", file.getPath());
                } catch (IOException e) {
                    throw new Refused(500, e.getMessage());
                }
            }
            return answer;
        });
        final RequestHandler submit = handlers.get("SUBMIT_SIGNATURE");
        handlers.put("SUBMIT_SIGNATURE", req -> {
            String boardId = req.optString("object_id");
            String fileId = req.optString("item_id");
            String signee = mySignee(boardId, fileId);
            if (signee == null) {
                throw new Refused(403, "not a signee");
            }
            int signed = 0;
            for (String element : backend.list(boardId, signee, "elements")) {
                if (Boolean.TRUE.equals(backend.get(boardId, element, "is_signed"))) {
                    signed++;
                }
            }
            backend.item(boardId, signee).put("is_submitted", true);
            backend.item(boardId, signee).put("submitted_elements_count", signed);
            // when the signee signed (the file's status screen reads it)
            backend.item(boardId, signee).put("updated_time", System.currentTimeMillis());
            boolean all = true;
            for (String other : backend.list(boardId, fileId, "signee")) {
                if (!backend.list(boardId, other, "elements").isEmpty() && !Boolean.TRUE.equals(backend.get(boardId, other, "is_submitted"))) {
                    all = false;
                }
            }
            if (all) {
                req.getJSONObject("data").put("status", 30);
            }
            return submit.handle(req);
        });
    }

    /**
     * An uploaded image (data.path of a file that decodes) becomes the file's one page, the image as its background; a
     * whiteboard (data.type "whiteboard") one blank page (type 0) of its size; a web note (data.type "web") one web
     * page (type 20) holding the html at data.path; a link (data.type "url") one link page (type 60); a video clip
     * (data.type "note") one video page (type 70).
     */
    private void makeImagePage(String boardId, String fileId, JSONObject data) throws JSONException {
        String path = data.optString("path");
        if (!isEmpty(fileId) && "whiteboard".equals(data.optString("type"))) {
            // a whiteboard is one blank page of the size asked for
            JSONObject page = new JSONObject().put("page_type", 0).put("width", data.optInt("width"))
                    .put("height", data.optInt("height")).put("file", fileId).put("sequence", 1)
                    .put("name", data.optString("name"));
            backend.item(boardId, fileId).put("first_page", createItem(boardId, fileId, "pages", "page_id", page));
            return;
        }
        if (!isEmpty(fileId) && "url".equals(data.optString("type"))) {
            // a link is one link page (type 60)
            JSONObject page = new JSONObject().put("page_type", 60).put("width", 800).put("height", 1000)
                    .put("url", data.optString("url")).put("file", fileId).put("sequence", 1).put("name", data.optString("name"));
            backend.item(boardId, fileId).put("first_page", createItem(boardId, fileId, "pages", "page_id", page));
            return;
        }
        if (isEmpty(fileId) || isEmpty(path)) {
            return;
        }
        path = uploaded(path);
        if ("web".equals(data.optString("type"))) {
            // a web note becomes a web page (type 20) holding its html
            String html;
            try {
                html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
            } catch (java.io.IOException e) {
                return;
            }
            JSONObject page = new JSONObject().put("page_type", 20).put("width", 800).put("height", 1000)
                    .put("file", fileId).put("sequence", 1).put("name", data.optString("name")).put("vector_data", html)
                    .put("original_resource_name", data.optString("name"));
            backend.item(boardId, fileId).put("first_page", createItem(boardId, fileId, "pages", "page_id", page));
            return;
        }
        if ("note".equals(data.optString("type"))) {
            // a note is a video clip (ChatFileInteractor.sendMessage): one video page (type 70)
            JSONObject page = new JSONObject().put("page_type", 70).put("width", 800).put("height", 1000)
                    .put("original_resource_name", data.optString("name")).put("media_length", data.optLong("media_length"))
                    .put("file", fileId).put("sequence", 1).put("name", data.optString("name"));
            backend.item(boardId, fileId).put("first_page", createItem(boardId, fileId, "pages", "page_id", page));
            return;
        }
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return;
        }
        // an image page: the image is its background, its original and (as the server makes one) its thumbnail
        JSONObject page = new JSONObject().put("page_type", 10).put("width", bounds.outWidth).put("height", bounds.outHeight)
                .put("background_path", path).put("original_image_path", path).put("thumbnail_path", path)
                .put("file", fileId).put("sequence", 1)
                .put("name", data.optString("name"));
        String pageId = createItem(boardId, fileId, "pages", "page_id", page);
        backend.item(boardId, fileId).put("first_page", pageId);
    }

    /**
     * The local file of an uploaded path: a file:// path's own; a content Uri's bytes, read through the app's content
     * resolver into the core's folder (as the server keeps the upload); any other path (a plain absolute one) as it is.
     */
    private String uploaded(String path) {
        if (!path.startsWith("content:")) {
            return path.startsWith("file://") ? path.substring("file://".length()) : path;
        }
        android.net.Uri uri = android.net.Uri.parse(path);
        java.io.File copy = new java.io.File(new java.io.File(folder, "uploads/" + Integer.toHexString(path.hashCode())),
                uri.getLastPathSegment());
        copy.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "uploaded: unreadable " + path, e);
        }
        return copy.getPath();
    }

    /**
     * An element keeps each resource sent with it under its name, so GET_RESOURCE_PATH finds it.
     */
    private static void keepResources(Map<String, Object> element, JSONObject data) throws JSONException {
        JSONArray names = data.optJSONArray("resource_names");
        JSONArray paths = data.optJSONArray("resource_paths");
        for (int i = 0; names != null && paths != null && i < names.length() && i < paths.length(); i++) {
            element.put(names.getString(i), paths.getString(i));
        }
    }

    /**
     * The signee of the signature file whose actor is the signed-in user (null when none).
     */
    /**
     * The signee an element is assigned to: element_signature_signee names the signee itself or its actor (the
     * member item or user id), then the signee of the element's signature file with that actor.
     */
    private String signeeOf(String boardId, String elementId) {
        Object assigned = backend.get(boardId, elementId, "element_signature_signee");
        if (assigned == null || isEmpty(String.valueOf(assigned))) {
            return null;
        }
        String value = String.valueOf(assigned);
        if (backend.get(boardId, value, "actor") != null) {
            return value;
        }
        for (String[] list : listsHolding(boardId, elementId)) {
            Object file = "elements".equals(list[1]) ? backend.get(boardId, list[0], "file") : null;
            Object signees = file == null ? null : backend.get(boardId, String.valueOf(file), "signee");
            if (signees instanceof List) {
                for (Object id : (List<?>) signees) {
                    if (memberItem(boardId, value).equals(String.valueOf(backend.get(boardId, String.valueOf(id), "actor")))) {
                        return String.valueOf(id);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A signee's actor is the binder member item of the user (named by its member item or user id); a user who is
     * not a member stays named by the user id.
     */
    private String memberItem(String boardId, String user) {
        if (backend.get(boardId, user, "user_id") != null) {
            return user;
        }
        for (String member : backend.list(boardId, "", "users")) {
            if (user.equals(String.valueOf(backend.get(boardId, member, "user_id")))) {
                return member;
            }
        }
        return user;
    }

    private String mySignee(String boardId, String fileId) {
        if (backend.userId == null) {
            return null;
        }
        Object signees = backend.get(boardId, fileId, "signee");
        if (signees instanceof List) {
            for (Object id : (List<?>) signees) {
                Object actor = backend.get(boardId, String.valueOf(id), "actor");
                if (backend.userId.equals(actor) || backend.userId.equals(backend.get(boardId, String.valueOf(actor), "user_id"))) {
                    return String.valueOf(id);
                }
            }
        }
        return null;
    }

    /**
     * A flow of the board about one of its items (base_object_type 70 a file, 20 a page, 60 a meet): the discussion
     * the server keeps for what its members talk about (also a test hook standing for it). Returns the flow's item id.
     */
    public static synchronized String addFlow(String boardId, int baseObjectType, String baseObject) {
        Backend b = current;
        String id = "flow-" + (++b.nextId);
        Map<String, Object> item = b.item(boardId, id);
        item.put("base_object_type", baseObjectType);
        item.put("base_object", baseObject);
        item.put("board_id", boardId);
        item.put("creator", memberOf(b, boardId, b.userId));
        item.put("created_time", System.currentTimeMillis());
        return id;
    }

    /**
     * A document the server has made web pages of (test hook standing for the import): a file of the board with one
     * page of type 20 per html given, the html its vector. Returns the file's item id.
     */
    public static synchronized String addWebDoc(String boardId, String name, String... htmls) {
        Backend b = current;
        String fileId = "file-" + (++b.nextId);
        Map<String, Object> file = b.item(boardId, fileId);
        file.put("name", name);
        file.put("created_time", System.currentTimeMillis());
        for (String html : htmls) {
            String pageId = "page-" + (++b.nextId);
            Map<String, Object> page = b.item(boardId, pageId);
            page.put("page_type", 20);
            page.put("file", fileId);
            page.put("sequence", b.list(boardId, fileId, "pages").size() + 1);
            page.put("width", 800);
            page.put("height", 1000);
            page.put("original_resource_name", name);
            page.put("vector_data", html);
            b.list(boardId, fileId, "pages").add(pageId);
            if (!file.containsKey("first_page")) {
                file.put("first_page", pageId);
            }
        }
        b.list(boardId, "", "files").add(fileId);
        return fileId;
    }

    // ---- transactions of a binder (area-chat). An integration starts a transaction (addTransaction, the test
    // hook standing for it); its assignees act on their steps (SUBMIT_TRANSCATION_STEP).

    /**
     * Starts a transaction in the board as an integration would: an item of the board's "transactions" with
     * is_transaction true, the given properties (title, status 10 = in progress, custom_data, card, callback_url,
     * transaction_references...), a sequence, and one step item per step given ({"assignee_user": user id,
     * "order_number": "1", "status": 0, "actions": "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true}]"});
     * steps get a sequence 1, 2, ... in their order. Returns the transaction's item id.
     */
    public static synchronized String addTransaction(String boardId, JSONObject properties, JSONObject... steps)
            throws JSONException {
        Backend b = current;
        String id = "transaction-" + (++b.nextId);
        Map<String, Object> item = b.item(boardId, id);
        putAll(item, properties);
        item.put("is_transaction", true);
        item.put("board_id", boardId);
        item.put("sequence", (long) b.nextId);
        item.put("created_time", System.currentTimeMillis());
        if (!item.containsKey("status")) {
            item.put("status", 10);
        }
        // status 30 = every step done: the server marks the transaction completed (WorkflowTask.isCompleted)
        item.put("is_completed", Integer.valueOf(30).equals(item.get("status")));
        int sequence = 0;
        for (JSONObject step : steps) {
            String stepId = "step-" + (++b.nextId);
            Map<String, Object> stepItem = b.item(boardId, stepId);
            JSONObject values = new JSONObject(step.toString());
            String user = (String) values.remove("assignee_user");
            putAll(stepItem, values);
            if (user != null) {
                stepItem.put("assignee", memberOf(b, boardId, user));
            }
            stepItem.put("sequence", (long) ++sequence);
            if (!stepItem.containsKey("status")) {
                stepItem.put("status", 0);
            }
            b.list(boardId, id, "steps").add(stepId);
        }
        b.list(boardId, "", "transactions").add(id);
        // the transaction's discussion flow (base_object_type 80), where its detail opens; updated now
        item.put("flow", addFlow(boardId, 80, id));
        item.putIfAbsent("updated_time", item.get("created_time"));
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                // one stand-in acts for the server: the subscribers on every client of the backend hear of it
                client.addTransactionBoard(boardId);
                client.pushRowToAll(listKey(boardId, "", "transactions"), "transactions", id, "ADD");
                break;
            }
        }
        return id;
    }

    /**
     * A board holding a transaction is one of its members' transaction boards: their entry of the board joins their
     * "transaction_boards" (what the app's transaction cache keeps), pushed as ADD; a board already there has its
     * entry pushed as UPDATE (it holds one more transaction, or one changed).
     */
    private void addTransactionBoard(String boardId) throws JSONException {
        for (String member : backend.list(boardId, "", "users")) {
            String userId = String.valueOf(backend.get(boardId, member, "user_id"));
            for (String[] entry : entries(boardId, userId)) {
                List<String> boards = backend.list(userId, "", "transaction_boards");
                boolean added = !boards.contains(entry[1]) && boards.add(entry[1]);
                pushRowToAll(listKey(userId, "", "transaction_boards"), "transaction_boards", entry[1], added ? "ADD" : "UPDATE");
            }
        }
    }

    /** Pushes the row to the subscribers on every stand-in of this backend, as a server tells each of its clients. */
    private void pushRowToAll(String topic, String property, String id, String operation) throws JSONException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == backend) {
                client.pushRow(topic, property, id, operation);
            }
        }
    }

    /**
     * Adds a file the server keeps for a transaction and a reference to it (item type FILE; a ReferencingFile
     * with "sequence"); returns the reference's item id, to be listed in the transaction's
     * "transaction_references".
     */
    public static synchronized String addTransactionFile(String boardId, String name, long sequence) {
        Backend b = current;
        String fileId = "file-" + (++b.nextId);
        Map<String, Object> file = b.item(boardId, fileId);
        file.put("name", name);
        file.put("type", "FILE");
        String refId = "reference-" + (++b.nextId);
        Map<String, Object> ref = b.item(boardId, refId);
        ref.put("sequence", sequence);
        b.list(boardId, refId, "reference_files").add(fileId);
        return refId;
    }

    /**
     * A member's request that the owner let people into the binder (what a member without the right to add people
     * gets when they invite): a feed of the board's "member_requests", type 1100 (member invited), status 10 (waiting), owner_delegate = the
     * requester's member item, effected_users (items with their user_id) / invited_user_ids = the people asked for.
     * Returns the feed id.
     */
    public static synchronized String addMemberRequest(String boardId, String requesterUserId, String... invitedUserIds) {
        Backend b = current;
        String id = "feed-" + (++b.nextId);
        Map<String, Object> feed = b.item(boardId, id);
        feed.put("type", 1100);
        feed.put("status", 10);
        feed.put("board_id", boardId);
        feed.put("owner_delegate", memberOf(b, boardId, requesterUserId));
        feed.put("actor", memberOf(b, boardId, requesterUserId));
        feed.put("timestamp", System.currentTimeMillis());
        feed.put("created_time", feed.get("timestamp"));
        feed.put("updated_time", feed.get("timestamp"));
        for (String user : invitedUserIds) {
            b.list(boardId, id, "invited_user_ids").add(user);
            // an effected user is an item of the board standing for that user (what a member reads: names...)
            String effected = "effected-" + (++b.nextId);
            b.item(boardId, effected).put("user_id", user);
            b.list(boardId, id, "effected_users").add(effected);
        }
        b.list(boardId, "", "member_requests").add(id);
        return id;
    }

    /**
     * A client of the owner invited by phone alone (test hook standing for the server's state; call it after the app's
     * start, before signing in): a client user without an email, the owner's pending relation with them (theirs with
     * the owner joined) and its conversation, as the seed's carol / relation-1 / board-3. Returns the board id.
     */
    public static synchronized String addClientWithoutEmail(String ownerUserId, String firstName, String lastName,
            String phone) throws JSONException {
        Backend b = current;
        String userId = "user-" + (++b.nextId);
        b.addUser(new JSONObject().put("id", userId).put("user_type", 120).put("first_name", firstName)
                .put("last_name", lastName).put("phone_number", phone));
        String boardId = "board-" + (++b.nextId);
        Map<String, Object> board = b.item(boardId, "");
        board.put("name", firstName + " " + lastName);
        board.put("is_relation", true);
        board.put("user_ids", new ArrayList<>(java.util.Arrays.asList(ownerUserId, userId)));
        String[][] members = {{ownerUserId, "0", "300"}, {userId, "120", "200"}};
        for (String[] member : members) {
            String memberId = "member-" + (++b.nextId);
            b.item(boardId, memberId).put("user_id", member[0]);
            b.item(boardId, memberId).put("user_type", Integer.parseInt(member[1]));
            b.item(boardId, memberId).put("membership_status", 100);
            b.item(boardId, memberId).put("access_type", Integer.parseInt(member[2]));
            b.list(boardId, "", "users").add(memberId);
            board.putIfAbsent("owner", memberId);
        }
        String relationId = "relation-" + (++b.nextId);
        b.item(ownerUserId, relationId).put("user_id", userId);
        b.item(ownerUserId, relationId).put("relation_status", 100);
        b.item(ownerUserId, relationId).put("board_id", boardId);
        b.list(ownerUserId, "", "relations").add(relationId);
        String clientRelationId = "relation-" + (++b.nextId);
        b.item(userId, clientRelationId).put("user_id", ownerUserId);
        b.item(userId, clientRelationId).put("relation_status", 200);
        b.item(userId, clientRelationId).put("board_id", boardId);
        b.list(userId, "", "relations").add(clientRelationId);
        String entryId = "userboard-" + (++b.nextId);
        Map<String, Object> entry = b.item(ownerUserId, entryId);
        entry.put("board_id", boardId);
        entry.put("inner_board_id", boardId);
        entry.put("is_relation", true);
        entry.put("status", 20);
        entry.put("access_type", 300);
        b.list(ownerUserId, "", "boards").add(entryId);
        return boardId;
    }

    private static String memberOf(Backend b, String boardId, String user) {
        for (String member : b.list(boardId, "", "users")) {
            if (user.equals(String.valueOf(b.get(boardId, member, "user_id")))) {
                return member;
            }
        }
        return user;
    }

    private void transactionHandlers() {
        handlers.put("SUBMIT_TRANSCATION_STEP", this::submitTransactionStep);
        // Unread messages (area-chat): a new message counts as unread for the binder's other members until they
        // open the binder (USER_CLEAR_USERBOARD_UNREAD_BADGE), which also records when they last read it.
        final RequestHandler createComment = handlers.get("CREATE_COMMENT");
        handlers.put("CREATE_COMMENT", req -> {
            JSONObject answer = createComment.handle(req);
            feedArrived(req.optString("object_id"), answer.getJSONObject("data").getString("comment_id"),
                    String.valueOf(backend.userId));
            return answer;
        });
        // Member requests (area-chat): a member who may not add people asks the owner to (addMemberRequest, the
        // server's side); the owner approves (status 20: the people become members) or declines (30) with UPDATE_FEED.
        final RequestHandler updateFeed = handlers.get("UPDATE_FEED");
        handlers.put("UPDATE_FEED", req -> {
            String boardId = req.optString("object_id");
            String feedId = req.optString("item_id");
            boolean request = backend.list(boardId, "", "member_requests").contains(feedId);
            if (request && !String.valueOf(backend.userId).equals(String.valueOf(backend.get(boardId, "", "owner")))
                    && !String.valueOf(backend.userId).equals(String.valueOf(backend.get(boardId,
                    String.valueOf(backend.get(boardId, "", "owner")), "user_id")))) {
                throw new Refused(403, "only the binder's owner answers member requests");
            }
            if (request) {
                // the member who answers is the request's owner_delegate from then on
                req.getJSONObject("data").put("owner_delegate", memberOf(backend, boardId, backend.userId));
            }
            JSONObject answer = updateFeed.handle(req);
            if (request && req.getJSONObject("data").optInt("status") == 20) {
                addMembers(boardId, new ArrayList<>(backend.list(boardId, feedId, "invited_user_ids")), 10);
            }
            return answer;
        });
        handlers.put("USER_CLEAR_USERBOARD_UNREAD_BADGE", req -> {
            String userId = isEmpty(req.optString("object_id")) ? backend.userId : req.optString("object_id");
            String entryId = req.getJSONObject("data").optString("userboard_id");
            Object boardId = backend.get(userId, entryId, "board_id");
            if (boardId == null) {
                throw new Refused(404, "no such binder entry: " + entryId);
            }
            backend.item(userId, entryId).put("feed_unread_count", 0);
            // when they last read it: on their entry (UserBinder.getAccessedTime) and their member row of the board
            backend.item(userId, entryId).put("accessed_time", System.currentTimeMillis());
            pushRow(listKey(userId, "", "boards"), "boards", entryId, "UPDATE");
            for (String member : backend.list(String.valueOf(boardId), "", "users")) {
                if (userId.equals(String.valueOf(backend.get(String.valueOf(boardId), member, "user_id")))) {
                    backend.item(String.valueOf(boardId), member).put("accessed_time", System.currentTimeMillis());
                    pushRow(listKey(String.valueOf(boardId), "", "users"), "users", member, "UPDATE");
                }
            }
            return ok(null);
        });
    }

    /**
     * The step's assignee pressed a button: the step is completed (status 20) with an action log of the button;
     * when every step that is not optional is completed, the transaction is too (status 30). Only the assignee
     * may act, and only once. The step, the transaction and the members' entries of the board are pushed as UPDATE.
     */
    private JSONObject submitTransactionStep(JSONObject req) throws JSONException, Refused {
        String boardId = req.optString("object_id");
        String transactionId = req.optString("item_id");
        JSONObject data = req.getJSONObject("data");
        String stepId = data.optString("step_id");
        if (!backend.list(boardId, transactionId, "steps").contains(stepId)) {
            throw new Refused(404, "no such step: " + stepId);
        }
        Object assignee = backend.get(boardId, stepId, "assignee");
        if (backend.userId == null || !backend.userId.equals(backend.get(boardId, String.valueOf(assignee), "user_id"))
                && !backend.userId.equals(assignee)) {
            throw new Refused(403, "not the step's assignee");
        }
        Object status = backend.get(boardId, stepId, "status");
        if (status instanceof Number && ((Number) status).intValue() >= 20) {
            throw new Refused(409, "step already completed");
        }
        String logId = "action_log-" + (++backend.nextId);
        backend.item(boardId, logId).put("click_button_id", data.optString("btn_id"));
        backend.item(boardId, logId).put("actor", assignee);
        backend.list(boardId, stepId, "action_logs").add(logId);
        backend.item(boardId, stepId).put("status", 20);
        boolean done = true;
        for (String step : backend.list(boardId, transactionId, "steps")) {
            Object s = backend.get(boardId, step, "status");
            boolean optional = Boolean.TRUE.equals(backend.get(boardId, step, "is_optional"));
            if (!optional && !(s instanceof Number && ((Number) s).intValue() >= 20)) {
                done = false;
            }
        }
        if (done) {
            backend.item(boardId, transactionId).put("status", 30);
            backend.item(boardId, transactionId).put("is_completed", true);
        }
        backend.item(boardId, transactionId).put("updated_time", System.currentTimeMillis());
        pushRowToAll(listKey(boardId, transactionId, "steps"), "steps", stepId, "UPDATE");
        pushRowToAll(listKey(boardId, "", "transactions"), "transactions", transactionId, "UPDATE");
        addTransactionBoard(boardId);
        return ok(null);
    }

    // ---- folders (area-files): a folder or file made, copied or moved into a folder knows that folder as its
    // "parent" (none at the top level), as BinderFolder/BinderFile.getParent read it; an uploaded file's first
    // page has its online path ("url": /board/<board>/page/<page>).

    private void folderHandlers() {
        for (String[] type : new String[][]{{"CREATE_FOLDER", "folders"}, {"CREATE_FILE", "files"},
                {"UPLOAD_ORIGINAL_FILE", "files"}, {"COPY_FILES", "files"}, {"MOVE_FILES", "files"}}) {
            final RequestHandler base = handlers.get(type[0]);
            final String property = type[1];
            handlers.put(type[0], req -> {
                boolean creates = type[0].startsWith("CREATE") || type[0].startsWith("UPLOAD");
                String board = creates || isEmpty(req.getJSONObject("data").optString("to_board_id"))
                        ? req.optString("object_id") : req.getJSONObject("data").optString("to_board_id");
                String parent = creates && !isEmpty(req.optString("item_id")) ? req.optString("item_id")
                        : req.optString("folder_id");
                List<String> before = new ArrayList<>(backend.list(board, parent, property));
                JSONObject answer = base.handle(req);
                for (String id : backend.list(board, parent, property)) {
                    if (!before.contains(id)) {
                        Object page = backend.item(board, id).get("first_page");
                        if (creates && page != null && !backend.item(board, String.valueOf(page)).containsKey("url")) {
                            backend.item(board, String.valueOf(page)).put("url", "/board/" + board + "/page/" + page);
                        }
                        if (isEmpty(parent)) {
                            backend.item(board, id).remove("parent");
                        } else {
                            backend.item(board, id).put("parent", parent);
                        }
                    }
                }
                return answer;
            });
        }
    }

    // ---- call logs and local boards (model): a call log keeps what the call was as the log reads it (type, status,
    // client_type) and its peer's name; DELETE_LOCAL_BOARD(board_id) removes a local board for all its members;
    // SYNC_LOCAL_BOARD answers the board (here a local board is on the server from the start).

    private void callLogAndLocalBoardHandlers() {
        for (String type : new String[]{"USER_CREATE_CALL_LOG", "USER_UPDATE_CALL_LOG"}) {
            final RequestHandler stored = handlers.get(type);
            handlers.put(type, req -> {
                JSONObject data = req.getJSONObject("data");
                String[][] names = {{"call_type", "type"}, {"call_status", "status"}, {"call_client_type", "client_type"}};
                for (String[] name : names) {
                    data.putOpt(name[1], data.opt(name[0]));
                }
                String peer = data.optString("peer_user_id");
                if (!isEmpty(peer)) {
                    data.putOpt("peer_first_name", backend.get(peer, "", "first_name"));
                    data.putOpt("peer_last_name", backend.get(peer, "", "last_name"));
                }
                return stored.handle(req);
            });
        }
        handlers.put("DELETE_LOCAL_BOARD", req -> {
            String boardId = req.getJSONObject("data").optString("board_id");
            Object users = backend.get(boardId, "", "user_ids");
            if (!(users instanceof List)) {
                throw new Refused(404, "no such board: " + boardId);
            }
            for (Object userId : new ArrayList<>((List<?>) users)) {
                removeMember(boardId, String.valueOf(userId));
            }
            backend.items.remove(boardId + '\n');
            return ok(null);
        });
        handlers.put("SYNC_LOCAL_BOARD", req -> {
            if (backend.items.get(req.optString("object_id") + '\n') == null) {
                throw new Refused(404, "no such board: " + req.optString("object_id"));
            }
            return ok(new JSONObject().put("board_id", req.optString("object_id")));
        });
    }

    // ---- home screens (area-home): CREATE_LOCAL_BOARD, a conversation made on the client's side with one peer
    // (the inbox's "start a conversation" with a new contact) or for a live chat channel (ACD): a board like
    // CREATE_BOARD's with the peer as member and the request's flags (is_relation / is_conversation / is_acd, name,
    // routing_channel), a relation's recorded on the relation (its board_id); answers {board_id}.

    private void homeHandlers() {
        handlers.put("CREATE_LOCAL_BOARD", req -> {
            JSONObject data = new JSONObject(req.getJSONObject("data").toString());
            Object peer = data.remove("peer_user_id");
            if (peer != null) {
                data.put("user_ids", new JSONArray().put(peer));
            }
            JSONObject answer = createBoard(new JSONObject(req.toString()).put("data", data));
            for (String relation : backend.list(backend.userId, "", "relations")) {
                // the relation's conversation: CONFIRM_RELATION finds it there (makes none more)
                if (data.optBoolean("is_relation") && String.valueOf(peer).equals(backend.get(backend.userId, relation,
                        "user_id"))) {
                    backend.item(backend.userId, relation).put("board_id",
                            answer.getJSONObject("data").get("board_id"));
                }
            }
            return answer;
        });
    }

    // ---- chat settings and service requests (area-sdkchat). A board's owner is kept as the owner's user id; read
    // as "owner" of the board it is the owner's member item (what Board.getOwner reads), and a user's entry for the
    // board reads "is_owner"; a board reads "self_board_user" (the reader's member item); a joined member that is
    // not the owner reads "is_owner_eligible". UPDATE_BOARD_OWNER(board, member) makes that member the owner (access
    // 300, the others 200); the owner's LEAVE_BOARD deletes the board for all its members. A member reads its user's
    // name, email, phone number and type (so does a relation), UPDATE_MEMBER_EMAIL_PHONE sets a user's email or
    // phone number. A file uploaded or copied in without supress_feed is posted as a file feed (type 200).
    // A new board gets its
    // email address. A board created with is_service_request is a request in one of the org's channels: status 10
    // (open), in the creator's "sr_boards" instead of "boards"; its status (UPDATE_BOARD acd_sr_status) reaches its
    // members' entries. A user who accepts a board is a joined member of it.

    private void chatSettingsHandlers() {
        handlers.put("UPDATE_BOARD_OWNER", req -> {
            String boardId = req.optString("object_id");
            String memberId = req.optString("item_id");
            Object userId = backend.get(boardId, memberId, "user_id");
            if (userId == null) {
                throw new Refused(404, "no such member: " + memberId);
            }
            for (String id : backend.list(boardId, "", "users")) {
                backend.item(boardId, id).put("access_type", id.equals(memberId) ? 300 : 200);
                pushRow(listKey(boardId, "", "users"), "users", id, "UPDATE");
            }
            backend.item(boardId, "").put("owner", userId);
            return ok(null);
        });
        final RequestHandler createBoard = handlers.get("CREATE_BOARD");
        handlers.put("CREATE_BOARD", req -> {
            JSONObject answer = createBoard.handle(req);
            String boardId = answer.getJSONObject("data").getString("board_id");
            backend.item(boardId, "").put("email_address", boardId + "@boards.example.com");
            if (req.getJSONObject("data").optBoolean("is_service_request")) {
                JSONObject data = answer.getJSONObject("data");
                String entryId = data.getString("userboard_id");
                backend.item(data.getString("board_id"), "").put("acd_sr_status", 10);
                backend.item(backend.userId, entryId).put("acd_sr_status", 10);
                backend.list(backend.userId, "", "boards").remove(entryId);
                pushRow(listKey(backend.userId, "", "boards"), "boards", entryId, "DELETE");
                backend.list(backend.userId, "", "sr_boards").add(entryId);
                pushRow(listKey(backend.userId, "", "sr_boards"), "sr_boards", entryId, "ADD");
            }
            return answer;
        });
        final RequestHandler leaveBoard = handlers.get("LEAVE_BOARD");
        handlers.put("LEAVE_BOARD", req -> {
            String boardId = req.optString("object_id");
            Object users = backend.get(boardId, "", "user_ids");
            if (!Boolean.TRUE.equals(ownerValue(String.valueOf(backend.userId), ownEntry(boardId), "is_owner"))
                    || !(users instanceof List)) {
                return leaveBoard.handle(req);
            }
            for (Object userId : new ArrayList<>((List<?>) users)) {
                removeMember(boardId, String.valueOf(userId));
            }
            return ok(null);
        });
        for (String type : new String[]{"CREATE_FILE", "UPLOAD_ORIGINAL_FILE"}) {
            final RequestHandler upload = handlers.get(type);
            handlers.put(type, req -> {
                JSONObject answer = upload.handle(req);
                JSONObject data = req.getJSONObject("data");
                String fileId = answer.getJSONObject("data").optString("file_id");
                if (!isEmpty(fileId)) {
                    // the file names who added it: the uploader's member of the board
                    backend.item(req.optString("object_id"), fileId).put("creator",
                            memberItem(req.optString("object_id"), String.valueOf(backend.userId)));
                }
                if (data.has("supress_feed") && !data.getBoolean("supress_feed") && !isEmpty(fileId)) {
                    fileFeed(req.optString("object_id"), fileId);
                }
                return answer;
            });
        }
        final RequestHandler copyFiles = handlers.get("COPY_FILES");
        handlers.put("COPY_FILES", req -> {
            JSONObject answer = copyFiles.handle(req);
            JSONObject data = req.getJSONObject("data");
            String board = isEmpty(data.optString("to_board_id")) ? req.optString("object_id") : data.optString("to_board_id");
            JSONArray copies = answer.getJSONObject("data").getJSONArray("file_ids");
            if (data.has("supress_feed") && !data.getBoolean("supress_feed")) {
                for (int i = 0; i < copies.length(); i++) {
                    fileFeed(board, copies.getJSONObject(i).getString("id"));
                }
            }
            return answer;
        });
        final RequestHandler updateBoard = handlers.get("UPDATE_BOARD");
        handlers.put("UPDATE_BOARD", req -> {
            JSONObject answer = updateBoard.handle(req);
            String boardId = req.optString("object_id");
            Object users = backend.get(boardId, "", "user_ids");
            JSONObject data = req.getJSONObject("data");
            if ((data.has("acd_sr_status") || data.has("name")) && users instanceof List) {
                for (Object userId : (List<?>) users) {
                    for (String list : new String[]{"boards", "sr_boards"}) {
                        for (String id : backend.list(String.valueOf(userId), "", list)) {
                            if (boardId.equals(backend.get(String.valueOf(userId), id, "board_id"))) {
                                // the members' entries read the board's status and name
                                for (String key : new String[]{"acd_sr_status", "name"}) {
                                    if (data.has(key)) {
                                        backend.item(String.valueOf(userId), id).put(key, data.get(key));
                                    }
                                }
                                pushRow(listKey(String.valueOf(userId), "", list), list, id, "UPDATE");
                            }
                        }
                    }
                }
            }
            return answer;
        });
        handlers.put("UPDATE_MEMBER_EMAIL_PHONE", req -> {
            JSONObject data = req.getJSONObject("data");
            String userId = data.optString("user_id");
            if (backend.items.get(userId + '\n') == null) {
                throw new Refused(404, "no such user: " + userId);
            }
            for (String key : new String[]{"email", "phone_number"}) {
                if (data.has(key)) {
                    backend.item(userId, "").put(key, data.getString(key));
                }
            }
            return ok(null);
        });
        final RequestHandler acceptBoard = handlers.get("ACCEPT_BOARD");
        handlers.put("ACCEPT_BOARD", req -> {
            String boardId = req.optString("object_id");
            for (String id : backend.list(boardId, "", "users")) {
                if (String.valueOf(backend.userId).equals(backend.get(boardId, id, "user_id"))) {
                    backend.item(boardId, id).put("status", 0);
                    backend.item(boardId, id).put("membership_status", 100);
                    pushRow(listKey(boardId, "", "users"), "users", id, "UPDATE");
                }
            }
            return acceptBoard.handle(req);
        });
    }

    /**
     * Posts the file's feed (type 200) in the board, listing the file and its pages; the feed names its file's first
     * page (a web note's editable page), as the chat row reads it.
     */
    private void fileFeed(String boardId, String fileId) throws JSONException {
        String feedId = "feed-" + (++backend.nextId);
        addFeed(boardId, "", feedId, 200, "file", fileId);
        backend.list(boardId, feedId, "files").add(fileId);
        backend.list(boardId, feedId, "pages").addAll(backend.list(boardId, fileId, "pages"));
        Object firstPage = backend.get(boardId, fileId, "first_page");
        if (firstPage != null) {
            backend.item(boardId, feedId).put("first_page", firstPage);
        }
    }

    /**
     * "owner" of a board: the owner's member item when the owner is kept as a user id; "is_owner" of a user's
     * entry for a board: whether that user owns the board; "self_board_user" and "is_owner_eligible" as above.
     */
    private Object ownerValue(String objectId, String itemId, String key) {
        Object value = backend.get(objectId, itemId, key);
        if ("owner".equals(key)) {
            Object users = backend.get(objectId, "", "users");
            if (value == null || !isEmpty(itemId) || !(users instanceof List) || backend.items.get(objectId + '\n' + value) != null) {
                return value;
            }
            for (Object id : (List<?>) users) {
                if (value.equals(backend.get(objectId, String.valueOf(id), "user_id"))) {
                    return id;
                }
            }
            return value;
        }
        if (value != null) {
            return value;
        }
        if ("self_board_user".equals(key) || "is_owner_eligible".equals(key)) {
            Object owner = backend.get(objectId, "", "owner");
            Object users = backend.get(objectId, "", "users");
            for (Object id : users instanceof List ? (List<?>) users : new ArrayList<>()) {
                Object userId = backend.get(objectId, String.valueOf(id), "user_id");
                if ("self_board_user".equals(key) && backend.userId != null && backend.userId.equals(userId)) {
                    return id;
                }
                if (id.equals(itemId)) {
                    return !id.equals(owner) && userId != null && !userId.equals(owner)
                            && Integer.valueOf(100).equals(backend.get(objectId, itemId, "membership_status"));
                }
            }
            return null;
        }
        Object boardId = backend.get(objectId, itemId, "board_id");
        if (boardId == null) {
            return null;
        }
        Object owner = backend.get(boardId.toString(), "", "owner");
        return objectId.equals(owner) || objectId.equals(backend.get(boardId.toString(), String.valueOf(owner), "user_id"));
    }

    /**
     * The names, email, phone number and user type of an item that stands for a user (a board member, a relation)
     * are its user's (the server sends them with it); null for other items and keys.
     */
    private Object memberProfile(String objectId, String itemId, String key) {
        if (isEmpty(itemId) || !java.util.Arrays.asList("first_name", "last_name", "name",
                "email", "phone_number", "user_type", "title").contains(key)) {
            return null;
        }
        Object userId = backend.get(objectId, itemId, "user_id");
        return userId == null ? null : backend.get(userId.toString(), "", key);
    }

    // ---- profile, invitations and quick links (area-profile): CREATE_JWT(payload, ttl) signs the payload JSON
    // for the signed-in user (HS256 over the backend's secret, exp = now + ttl ms) and answers {token};
    // GET_ACCESS_TOKEN answers {access_token}, a token of the signed-in user (LOGIN_WITH_ACCESS_TOKEN takes it).
    // A client relation confirmed (CONFIRM_RELATION) or a social connection made (CREATE_SOCIAL_CONNECTION) gets
    // its conversation as a real board: the inviter a joined member with an entry in "boards", the client (when a
    // user) an invited one; the board is named after the client, keeps the social type and begins as a board of
    // CREATE_BOARD does.

    private final String jwtSecret = java.util.UUID.randomUUID().toString();

    private void profileHandlers() {
        handlers.put("CREATE_JWT", req -> {
            JSONObject data = req.getJSONObject("data");
            JSONObject claims = new JSONObject(isEmpty(data.optString("payload")) ? "{}" : data.optString("payload"));
            claims.put("sub", backend.userId).put("exp", (System.currentTimeMillis() + data.optLong("ttl")) / 1000);
            String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString());
            return ok(new JSONObject().put("token", unsigned + "." + hmac(unsigned)));
        });
        handlers.put("GET_ACCESS_TOKEN", req -> {
            String token = "access-" + java.util.UUID.randomUUID();
            backend.tokens.put(token, backend.userId);
            return ok(new JSONObject().put("access_token", token));
        });
        for (final String type : new String[]{"CONFIRM_RELATION", "CREATE_SOCIAL_CONNECTION"}) {
            final RequestHandler base = handlers.get(type);
            handlers.put(type, req -> {
                JSONObject answer = base.handle(req);
                JSONObject data = req.getJSONObject("data");
                Map<String, Object> client = "CONFIRM_RELATION".equals(type)
                        ? backend.items.get(req.optString("object_id") + '\n' + data.optString("relation_id")) : null;
                if (client != null && client.get("first_name") == null && client.get("last_name") == null
                        && client.get("email") == null) {
                    // a relation to an existing user: named after that user
                    client = backend.item(String.valueOf(client.get("user_id")), "");
                }
                String boardId = answer.getJSONObject("data").optString("board_id");
                Map<String, Object> board = backend.item(boardId, "");
                if (!board.containsKey("user_ids")) {
                    board.put("user_ids", new ArrayList<String>());
                    board.put("is_relation", true);
                    board.put("social_type", data.optInt("type"));
                    Object first = client != null ? client.get("first_name") : data.opt("first_name");
                    Object last = client != null ? client.get("last_name") : data.opt("last_name");
                    Object email = client != null ? client.get("email") : data.opt("email");
                    String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
                    board.put("name", name.isEmpty() ? String.valueOf(email) : name);
                    addMembers(boardId, java.util.Collections.singletonList(backend.userId), 0);
                    Object peer = client != null ? client.get("user_id") : data.opt("user_id");
                    if (peer != null && !isEmpty(peer.toString())) {
                        addMembers(boardId, java.util.Collections.singletonList(peer.toString()), 10);
                        List<String> members = backend.list(boardId, "", "users");
                        backend.item(boardId, members.get(members.size() - 1)).put("user_type",
                                backend.get(peer.toString(), "", "user_type"));
                    }
                    begin(boardId);
                }
                return answer;
            });
        }
    }

    private static String base64Url(String text) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private String hmac(String text) throws JSONException {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(jwtSecret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                    mac.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new JSONException("cannot sign: " + e);
        }
    }

    // ---- search, bookmarks and mentions (area-search). GLOBAL_SEARCH finds the signed-in user's content. A feed
    // bookmarked (SET_FEED_FAVORITE) joins its board's "favorites"; a message's mentioned users (CREATE_COMMENT
    // mentioned_user_ids) get it in their "mentionmes". In the user's own lists each entry is a snapshot object
    // ("favorite-N" / "mention-N": the board's values with last_feed = the feed, the feed and its actor), which is
    // what the user-wide lists read; a board's "mentionmes" are the reader's mentions in it, each an item of the
    // reader's user object.

    private void searchHandlers() {
        handlers.put("GLOBAL_SEARCH", this::globalSearch);
        handlers.put("SET_FEED_FAVORITE", this::setFeedFavorite);
        final RequestHandler retrieveList = handlers.get("RETRIEVE_LIST");
        handlers.put("RETRIEVE_LIST", req -> {
            String objectId = req.optString("object_id");
            if ("mentionmes".equals(req.getJSONObject("data").optString("property")) && !objectId.equals(backend.userId)) {
                req.put("item_id", backend.userId);
            }
            return retrieveList.handle(req);
        });
        final RequestHandler createComment = handlers.get("CREATE_COMMENT");
        handlers.put("CREATE_COMMENT", req -> {
            JSONObject answer = createComment.handle(req);
            String boardId = req.optString("object_id");
            String commentId = answer.getJSONObject("data").getString("comment_id");
            for (String userId : strings(req.getJSONObject("data").optJSONArray("mentioned_user_ids"))) {
                if (userId.equals(backend.userId)) {
                    continue;
                }
                String mention = snapshot(boardId, commentId, "mention");
                addRow(userId, "", "mentionmes", mention);
                copyFeed(boardId, commentId, userId, mention);
                addRow(boardId, userId, "mentionmes", mention);
            }
            return answer;
        });
    }

    private void addRow(String objectId, String parentId, String property, String id) throws JSONException {
        backend.list(objectId, parentId, property).add(id);
        pushRow(listKey(objectId, parentId, property), property, id, "ADD");
    }

    /**
     * A new object ("kind-N") holding the board's values with last_feed = the feed, the feed and its actor.
     */
    private String snapshot(String boardId, String feedId, String kind) {
        String id = kind + "-" + (++backend.nextId);
        for (Map.Entry<String, Object> value : backend.item(boardId, "").entrySet()) {
            if (!(value.getValue() instanceof List)) {
                backend.item(id, "").put(value.getKey(), value.getValue());
            }
        }
        backend.item(id, "").put("last_feed", feedId);
        backend.item(id, "").put("board_id", boardId);
        backend.item(id, "").put("snapshot_board", boardId);
        copyFeed(boardId, feedId, id, feedId);
        return id;
    }

    /**
     * Copies the feed (under itemId, its references to itself following, with its board's name as board_name) and its
     * actor into the object.
     */
    private void copyFeed(String boardId, String feedId, String objectId, String itemId) {
        Map<String, Object> copy = backend.item(objectId, itemId);
        for (Map.Entry<String, Object> value : backend.item(boardId, feedId).entrySet()) {
            Object v = value.getValue();
            copy.put(value.getKey(), feedId.equals(v) ? itemId : v instanceof List ? new ArrayList<>((List<?>) v) : v);
        }
        copy.put("board_name", backend.get(boardId, "", "name"));
        Object actor = copy.get("actor");
        if (actor != null) {
            backend.item(objectId, actor.toString()).putAll(backend.item(boardId, actor.toString()));
        }
    }

    /**
     * SET_FEED_FAVORITE(is_favorite) on a board's feed, or on a bookmark snapshot's: the feed joins or leaves the
     * board's favorites, its snapshot the signed-in user's.
     */
    private JSONObject setFeedFavorite(JSONObject req) throws JSONException, Refused {
        Object real = backend.get(req.optString("object_id"), "", "snapshot_board");
        if (real != null) {
            req.put("object_id", real);
        }
        String boardId = req.optString("object_id");
        String feedId = req.optString("item_id");
        boolean favorite = req.getJSONObject("data").optBoolean("is_favorite");
        req.getJSONObject("data").put("favorite_timestamp", favorite ? System.currentTimeMillis() : 0);
        update(req, feedId);
        List<String> favorites = backend.list(boardId, "", "favorites");
        if (favorite && !favorites.contains(feedId)) {
            addRow(boardId, "", "favorites", feedId);
            addRow(backend.userId, "", "favorites", snapshot(boardId, feedId, "favorite"));
        } else if (!favorite && favorites.remove(feedId)) {
            pushRow(listKey(boardId, "", "favorites"), "favorites", feedId, "DELETE");
            for (String id : new ArrayList<>(backend.list(backend.userId, "", "favorites"))) {
                if (boardId.equals(backend.get(id, "", "snapshot_board")) && feedId.equals(backend.get(id, "", "last_feed"))) {
                    backend.list(backend.userId, "", "favorites").remove(id);
                    pushRow(listKey(backend.userId, "", "favorites"), "favorites", id, "DELETE");
                }
            }
        }
        return ok(null);
    }

    /**
     * GLOBAL_SEARCH(params {keyword, category, board_id "a,b,", creator "u,v,", from_time, to_time, start_index,
     * page_size}): the signed-in user's content whose text, name or title holds the keyword (any case), newest
     * first: in the user's boards the messages ("comment"), files, to-dos or transactions, by category; or the
     * user's meets ("session"); without a category, all of them. A row names the board, the user's entry for it, the item and the feed showing it.
     */
    private JSONObject globalSearch(JSONObject req) throws JSONException {
        String userId = req.optString("object_id");
        JSONObject params = new JSONObject(req.getJSONObject("data").optString("params", "{}"));
        String keyword = params.optString("keyword").toLowerCase(java.util.Locale.ROOT);
        String category = params.optString("category");
        List<String> boards = java.util.Arrays.asList(params.optString("board_id").split(","));
        List<String> creators = java.util.Arrays.asList(params.optString("creator").split(","));
        long from = params.optLong("from_time", 0);
        long to = params.optLong("to_time", Long.MAX_VALUE);
        String[] kinds = {"message", "comments", "comment", "file", "files", "file", "todo", "todos", "todo",
                "transaction", "transactions", "transaction"};
        List<JSONObject> found = new ArrayList<>();
        for (String list : new String[]{"boards", "meets"}) {
            for (String entry : backend.list(userId, "", list)) {
                String boardId = String.valueOf(backend.get(userId, entry, "board_id"));
                if (keyword.isEmpty() || !isEmpty(params.optString("board_id")) && !boards.contains(boardId)) {
                    continue;
                }
                if (!isEmpty(category) && "meeting".equals(category) != "meets".equals(list)) {
                    continue;
                }
                if ("meets".equals(list) && matches(backend.item(userId, entry), keyword, from, to)) {
                    found.add(new JSONObject().put("item_object_id", userId).put("item_id", entry)
                            .put("item_type", "session").put("created_time", backend.get(userId, entry, "created_time")));
                }
                for (int k = 0; k < kinds.length && "boards".equals(list); k += 3) {
                    if (!isEmpty(category) && !kinds[k].equals(category)) {
                        continue;
                    }
                    for (String item : itemsIn(boardId, kinds[k + 1])) {
                        Map<String, Object> values = backend.item(boardId, item);
                        String feed = feedOf(boardId, item);
                        if (matches(values, keyword, from, to) && (isEmpty(params.optString("creator"))
                                || creators.contains(String.valueOf(backend.get(boardId, String.valueOf(
                                backend.get(boardId, feed, "actor")), "user_id"))))) {
                            found.add(new JSONObject().put("item_object_id", boardId).put("item_id", item)
                                    .put("item_type", kinds[k + 2]).put("created_time", values.get("created_time"))
                                    .putOpt("feed_sequence", backend.get(boardId, feed, "feed_sequence")));
                        }
                    }
                }
                for (JSONObject row : found) {
                    if (!row.has("board_id") && (boardId.equals(row.optString("item_object_id"))
                            || entry.equals(row.optString("item_id")))) {
                        row.put("board_id", boardId).put("userboard_id", entry);
                    }
                }
            }
        }
        java.util.Collections.sort(found, (a, b) -> Long.compare(b.optLong("created_time"), a.optLong("created_time")));
        int start = Math.min(params.optInt("start_index"), found.size());
        int end = Math.min(found.size(), start + params.optInt("page_size", found.size()));
        return ok(new JSONObject().put("sequence", params.optString("sequence")).put("count", end - start)
                .put("result", new JSONArray(found.subList(start, end))));
    }

    private static boolean matches(Map<String, Object> values, String keyword, long from, long to) {
        long time = values.get("created_time") instanceof Number ? ((Number) values.get("created_time")).longValue() : 0;
        boolean found = false;
        for (String key : new String[]{"text", "name", "title", "topic"}) {
            Object value = values.get(key);
            found |= value instanceof String && ((String) value).toLowerCase(java.util.Locale.ROOT).contains(keyword);
        }
        return found && time >= from && time <= to;
    }

    /**
     * The ids in every list of that name in the board (its top level, folders, pages, to-dos).
     */
    private List<String> itemsIn(String boardId, String property) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            if (e.getKey().startsWith(boardId + '\n') && e.getValue().get(property) instanceof List) {
                for (Object id : (List<?>) e.getValue().get(property)) {
                    if (!ids.contains(id.toString())) {
                        ids.add(id.toString());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * The feed that shows the item: the item itself when it is a feed, else a feed of the board pointing at it.
     */
    private String feedOf(String boardId, String itemId) {
        if (backend.get(boardId, itemId, "feed_sequence") != null) {
            return itemId;
        }
        for (String feed : itemsIn(boardId, "feeds")) {
            if (backend.item(boardId, feed).containsValue(itemId)) {
                return feed;
            }
        }
        return itemId;
    }

    // ---- push tokens (app-shell): UPDATE_DEVICE_TOKEN / UPDATE_DEVICE_TOKEN_BY_ACCOUNT(device_token, vendor_ext,
    // app_id) keep the signed-in user's push token (where the server sends the user's pushes); an empty token or
    // a signed-out user keeps none.

    private void pushTokenHandlers() {
        for (String type : new String[]{"UPDATE_DEVICE_TOKEN", "UPDATE_DEVICE_TOKEN_BY_ACCOUNT"}) {
            handlers.put(type, req -> {
                if (backend.userId == null) {
                    throw new Refused(401, "not signed in");
                }
                backend.item(backend.userId, "").put("device_token", req.getJSONObject("data").optString("device_token"));
                return ok(null);
            });
        }
    }

    /** (web side) The local copy of a board's resource (its content_path), null when the board has no such one. */
    static synchronized String resourceContent(String boardId, String resourceId) {
        Object path = current == null ? null : current.get(boardId, resourceId, "content_path");
        return path == null ? null : path.toString();
    }

    /**
     * The push token the user's device registered last, null when none.
     */
    public static synchronized String deviceToken(String userId) {
        Object token = current == null ? null : current.get(userId, "", "device_token");
        return token == null || token.toString().isEmpty() ? null : token.toString();
    }

    /**
     * (app-shell) The org's sign-in provider, not rebuilt: the user with this email signed in there, and the
     * token it hands back to the app (moxo://?action=login&token=), which LOGIN_WITH_ACCESS_TOKEN takes.
     */
    public static synchronized String ssoToken(String email) {
        String token = "sso-" + java.util.UUID.randomUUID();
        current.tokens.put(token, current.findUser(email, null).optString("id"));
        return token;
    }

    /**
     * (app-shell) The token of the user's business card (QR code, invite link), made once as CREATE_QR_TOKEN does.
     */
    public static synchronized String qrToken(String userId) {
        Object token = current.get(userId, "", "qr_token");
        if (token == null) {
            token = "qr-" + (++current.nextId);
            current.item(userId, "").put("qr_token", token);
            current.tokens.put(token.toString(), userId);
        }
        return token.toString();
    }

    // ---- meet invitations (sdk-jobs): MEET_INVITE_IN_MEET(meet board; user_ids) invites users into a live meet:
    // each becomes an invited member of the meet board (membership_status 0) with the meet in their "meets" list
    // (its key, topic, started), what their calendar and ring read; a roster of theirs waiting in the waiting room
    // (waiting_room_status 10) is let in (20, joined).

    private void meetInviteHandlers() {
        handlers.put("MEET_INVITE_IN_MEET", req -> {
            String boardId = req.optString("object_id");
            if (backend.items.get(boardId + '\n') == null) {
                throw new Refused(404, "no such meet: " + boardId);
            }
            for (String userId : strings(req.getJSONObject("data").optJSONArray("user_ids"))) {
                for (String roster : backend.list(boardId, "", "rosters")) {
                    if (userId.equals(backend.get(boardId, roster, "user_id"))
                            && Integer.valueOf(10).equals(backend.get(boardId, roster, "waiting_room_status"))) {
                        // a roster waiting in the waiting room is let in
                        backend.item(boardId, roster).put("waiting_room_status", 20);
                        backend.item(boardId, roster).put("invite_response", 2);
                        pushRoster(backend, boardId, roster, "UPDATE");
                    }
                }
                if (backend.items.get(userId + '\n') == null || !entries(boardId, userId).isEmpty()) {
                    continue;
                }
                createItem(boardId, "", "users", "member_id", new JSONObject().put("user_id", userId).put("status", 10)
                        .put("membership_status", 0).put("access_type", 200));
                createItem(userId, "", "meets", "userboard_id", new JSONObject().put("board_id", boardId)
                        .put("is_meet", true).put("meet_session_key", backend.get(boardId, "", "meet_key"))
                        .put("meet_topic", backend.get(boardId, "", "topic")).put("is_meet_started", true));
            }
            return ok(null);
        });
    }

    // ---- chat (chat-2): a typed message's feed is a text feed (its sender may edit it), a voice message's is not; a
    // to-do or file made in a board gets the board's next item sequence (what opening it by sequence looks up); a
    // file's feed lists the file and its pages (what the chat's file actions read).

    private void chatHandlers() {
        final RequestHandler createComment = handlers.get("CREATE_COMMENT");
        handlers.put("CREATE_COMMENT", req -> {
            JSONObject answer = createComment.handle(req);
            backend.item(req.optString("object_id"), answer.getJSONObject("data").getString("comment_id"))
                    .put("is_text_feed", !req.getJSONObject("data").optBoolean("has_media"));
            return answer;
        });
        for (String[] type : new String[][]{{"CREATE_TODO", "todo_id"}, {"CREATE_FILE", "file_id"},
                {"UPLOAD_ORIGINAL_FILE", "file_id"}}) {
            final RequestHandler create = handlers.get(type[0]);
            handlers.put(type[0], req -> {
                JSONObject answer = create.handle(req);
                String boardId = req.optString("object_id");
                String id = answer.getJSONObject("data").optString(type[1]);
                if (isEmpty(id)) {
                    return answer;
                }
                Map<String, Object> board = backend.item(boardId, "");
                long sequence = board.get("last_item_sequence") instanceof Number
                        ? ((Number) board.get("last_item_sequence")).longValue() + 1 : 1;
                board.put("last_item_sequence", sequence);
                backend.item(boardId, id).put("sequence", sequence);
                for (String feedId : backend.list(boardId, "", "feeds")) {
                    if (id.equals(backend.get(boardId, feedId, "file")) && backend.list(boardId, feedId, "files").isEmpty()) {
                        backend.list(boardId, feedId, "files").add(id);
                        backend.list(boardId, feedId, "pages").addAll(backend.list(boardId, id, "pages"));
                    }
                }
                return answer;
            });
        }
        // An uploaded file's original resource: its content (content_path, the uploaded local copy; content_length) and
        // file (resource_file), the "original_resource" of the file and of its feed (a shared contact card's row reads the card from it).
        final RequestHandler upload = handlers.get("UPLOAD_ORIGINAL_FILE");
        handlers.put("UPLOAD_ORIGINAL_FILE", req -> {
            JSONObject answer = upload.handle(req);
            String boardId = req.optString("object_id");
            String fileId = answer.getJSONObject("data").optString("file_id");
            String path = req.getJSONObject("data").optString("path");
            if (isEmpty(fileId) || !path.startsWith("file://") && !path.startsWith("content:") && !path.startsWith("/")) {
                return answer;
            }
            String resourceId = "resource-" + (++backend.nextId);
            String local = uploaded(path);
            backend.item(boardId, resourceId).put("content_path", local);
            backend.item(boardId, resourceId).put("content_length", new java.io.File(local).length());
            backend.item(boardId, resourceId).put("resource_file", fileId);
            backend.item(boardId, fileId).put("original_resource", resourceId);
            for (String feedId : backend.list(boardId, "", "feeds")) {
                if (fileId.equals(backend.get(boardId, feedId, "file"))) {
                    backend.item(boardId, feedId).put("original_resource", resourceId);
                }
            }
            return answer;
        });
    }

    /**
     * An e-mail reaches the board whose address (email_address) it was sent to, as the server takes it in: the mail is
     * a file of the board named by its subject (its text the content), each attachment (name, content pairs) a file of
     * the board too, and the mail's file feed (type 200) carries the sender (sender_email; the sender's member of the
     * board as actor, none for a stranger), the subject (email_subject) and the attachments as its
     * email_attachment_files: resources naming their file (resource_file), with name, content_path, content_length and
     * a view link (url). The feed is pushed to the board's feed listeners. Returns its id, or null when no board has
     * that address (the mail bounces).
     */
    public static synchronized String emailArrives(String to, String from, String subject, String text,
            String... attachments) throws JSONException, IOException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                synchronized (current) {
                    return client.takeEmail(to, from, subject, text, attachments);
                }
            }
        }
        return null;
    }

    private String takeEmail(String to, String from, String subject, String text, String[] attachments)
            throws JSONException, IOException {
        String boardId = null;
        for (Map.Entry<String, Map<String, Object>> e : backend.items.entrySet()) {
            // the chat's own board, not a bookmark's or mention's snapshot of it
            if (e.getKey().endsWith("\n") && to.equalsIgnoreCase(String.valueOf(e.getValue().get("email_address")))
                    && e.getValue().get("snapshot_board") == null) {
                boardId = e.getKey().substring(0, e.getKey().length() - 1);
            }
        }
        if (boardId == null) {
            return null;
        }
        String feedId = "feed-" + (++backend.nextId);
        for (int i = 0; i + 1 < attachments.length; i += 2) {
            String fileId = mailFile(boardId, attachments[i], attachments[i + 1]);
            String resourceId = "resource-" + (++backend.nextId);
            Map<String, Object> resource = backend.item(boardId, resourceId);
            resource.put("resource_file", fileId);
            resource.put("name", attachments[i]);
            resource.put("content_path", backend.get(boardId, fileId, "content_path"));
            resource.put("content_length", new java.io.File(String.valueOf(resource.get("content_path"))).length());
            resource.put("url", site() + "/view/" + boardId + "/" + resourceId);
            backend.list(boardId, feedId, "email_attachment_files").add(resourceId);
        }
        Map<String, Object> feed = backend.item(boardId, feedId);
        feed.put("sender_email", from);
        feed.put("email_subject", subject);
        addFeed(boardId, "", feedId, 200, "file", mailFile(boardId, subject, text));
        JSONObject sender = backend.findUser(from, null);
        feed.put("actor", sender == null ? null : memberItem(boardId, sender.getString("id")));
        feedArrived(boardId, feedId, sender == null ? null : sender.getString("id"));
        return feedId;
    }

    /** A file of the board (name) holding the text, kept in the core's folder (content_path). */
    private String mailFile(String boardId, String name, String text) throws JSONException, IOException {
        java.io.File content = java.io.File.createTempFile("mail", null, folder);
        java.nio.file.Files.write(content.toPath(), text.getBytes("UTF-8"));
        return createItem(boardId, "", "files", "file_id", new JSONObject().put("name", name)
                .put("content_path", content.getPath()));
    }

    /**
     * Another member (userId) sends a text message to the board from their own device, as a test's peer: the comment
     * and its chat feed (type 102, the member as actor), pushed to the board's comment and feed listeners of every
     * client; it is unread for the board's other members. Returns the feed id.
     */
    public static synchronized String peerSends(String boardId, String userId, String text) throws JSONException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                return client.peerMessage(boardId, userId, text);
            }
        }
        return null;
    }

    private String peerMessage(String boardId, String userId, String text) throws JSONException {
        String id = "comment-" + (++backend.nextId);
        Map<String, Object> feed = backend.item(boardId, id);
        feed.put("text", text);
        feed.put("type", 102);
        feed.put("board_comment", id);
        feed.put("board_id", boardId);
        feed.put("is_text_feed", true);
        feed.put("actor", memberOf(backend, boardId, userId));
        Map<String, Object> board = backend.item(boardId, "");
        long sequence = board.get("last_feed_sequence") instanceof Number
                ? ((Number) board.get("last_feed_sequence")).longValue() + 1 : 1;
        board.put("last_feed_sequence", sequence);
        board.put("last_feed", id);
        feed.put("feed_sequence", sequence);
        feed.put("timestamp", System.currentTimeMillis());
        feed.put("created_time", feed.get("timestamp"));
        feed.put("updated_time", feed.get("timestamp"));
        backend.list(boardId, "", "comments").add(id);
        backend.list(boardId, "", "feeds").add(id);
        pushRowToAll(listKey(boardId, "", "comments"), "comments", id, "ADD");
        pushRowToAll(listKey(boardId, "", "feeds"), "feeds", id, "ADD");
        feedArrived(boardId, id, userId);
        return id;
    }

    /**
     * A message's or mail's feed came to the board: every member's entry has it as its last feed (last_feed_timestamp,
     * what orders the chats list), and it counts as unread for all but its sender; each entry's UPDATE is pushed.
     */
    private void feedArrived(String boardId, String feedId, String senderId) throws JSONException {
        for (String member : backend.list(boardId, "", "users")) {
            String reader = String.valueOf(backend.get(boardId, member, "user_id"));
            for (String[] entry : entries(boardId, reader)) {
                Map<String, Object> userBoard = backend.item(reader, entry[1]);
                userBoard.put("last_feed_timestamp", backend.get(boardId, feedId, "timestamp"));
                if (!reader.equals(senderId)) {
                    Object count = userBoard.get("feed_unread_count");
                    userBoard.put("feed_unread_count", (count instanceof Number ? ((Number) count).intValue() : 0) + 1);
                }
                pushRow(listKey(reader, "", entry[0]), entry[0], entry[1], "UPDATE");
            }
        }
    }

    /**
     * A bot installed in the board posts a message (area-chat): a text feed as peerSends gives it, marked with the
     * bot's id ("bot") and carrying the bot's buttons as its display_status {"buttons":[...]}; the cookie of the
     * signed-in user (current_user_id / current_user_token) goes with it for the bot's callback. The bot is a user
     * named botName and a joined member of the board, the feed's actor. Returns the feed id.
     */
    public static synchronized String botSends(String boardId, String botId, String botName, String text,
            JSONArray buttons) throws JSONException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current) {
                Map<String, Object> bot = client.backend.item(botId, "");
                bot.put("user_id", botId);
                bot.put("first_name", botName);
                Backend.keepName(bot);
                if (botId.equals(memberOf(client.backend, boardId, botId))) {
                    client.createItem(boardId, "", "users", "member_id", new JSONObject().put("user_id", botId)
                            .put("membership_status", 100).put("access_type", 200));
                }
                String id = client.peerMessage(boardId, botId, text);
                Map<String, Object> feed = client.backend.item(boardId, id);
                feed.put("bot", botId);
                feed.put("display_status", new JSONObject().put("buttons", buttons).toString());
                feed.put("current_user_id", client.backend.userId);
                feed.put("current_user_token", "token-" + client.backend.userId);
                client.pushRow(listKey(boardId, "", "feeds"), "feeds", id, "UPDATE");
                return id;
            }
        }
        return null;
    }

    /** Org settings a test's own call set (tag name to value), sent with the seeded org's tags. */
    private static final Map<String, String> orgTags = new HashMap<>();

    /**
     * The org has this setting (a tag, "1" / "0" for a flag; null drops it), sent as the seeded tags are (the app reads
     * them with the org), and among the core org's group_tags. Only a test's own call sets one.
     */
    public static synchronized void setOrgTag(String name, String value) {
        if (value == null) {
            orgTags.remove(name);
        } else {
            orgTags.put(name, value);
        }
        for (Backend b : BACKENDS.values()) {
            if (!String.valueOf(b.deskTags).equals(b.get(b.orgId, "", "group_tags"))) {
                b.item(b.orgId, "").put("group_tags", new JSONObject(orgTags).toString());
                orgUpdated(b);
            }
        }
    }

    static synchronized Map<String, String> getOrgTags() {
        return new HashMap<>(orgTags);
    }

    /** The server asks for a newer app (sdk-jobs): detail code 10 on the signed-in user's state. */
    private static boolean upgradeRequired;

    /**
     * The server requires a newer version of the app: the signed-in user's ONLINE state carries
     * detail code 10 (forced upgrade). Only a test's own call sets it.
     */
    public static synchronized void setUpgradeRequired(boolean required) {
        upgradeRequired = required;
    }

    /** The core upgrades the signed-in user's data: detail code 11 on the user's state. */
    private static boolean dataUpgrading;

    /**
     * The core is (or is no longer) upgrading the signed-in user's data: the user's ONLINE state carries detail
     * code 11 (10, a forced upgrade, wins), pushed again to the signed-in clients. Only a test's own call sets it.
     */
    public static synchronized void setDataUpgrading(boolean upgrading) throws JSONException {
        dataUpgrading = upgrading;
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == current && current.userId != null) {
                client.push(USER_STATE, client.stateOf(USER_STATE));
            }
        }
    }

    // ---- desktop agents (pages-misc): the signed-in user's computers running the agent, the user's "agents" list

    /**
     * A desktop agent of the signed-in user comes online, as a test's peer: an item of the user's "agents" list (name,
     * os_type 100 = active) whose root folder ("entries") holds files of those names, pushed as an ADD. Returns its id.
     */
    public static synchronized String agentConnects(String name, String... files) throws JSONException {
        Backend b = current;
        String id = "agent-" + (++b.nextId);
        b.item(b.userId, id).put("name", name);
        b.item(b.userId, id).put("os_type", 100);
        for (String file : files) {
            String entry = "entry-" + (++b.nextId);
            b.item(b.userId, entry).put("name", file);
            b.list(b.userId, id, "entries").add(entry);
        }
        b.list(b.userId, "", "agents").add(id);
        pushAgent(b, id, "ADD");
        return id;
    }

    /**
     * AGENT_REQUEST_UPLOAD_RESOURCE(object = user, item = agent; board_id, entry_id): the agent uploads the file of
     * that entry to the board, as a file of the signed-in user's would be (CREATE_FILE: the file and its feed, pushed),
     * converted to one page.
     */
    private JSONObject agentUpload(JSONObject req) throws JSONException, Refused {
        JSONObject data = req.getJSONObject("data");
        Object name = backend.get(req.optString("object_id"), data.optString("entry_id"), "name");
        if (name == null || backend.items.get(data.optString("board_id") + '\n') == null) {
            throw new Refused(404, "no such entry or board");
        }
        JSONObject answer = handlers.get("CREATE_FILE").handle(new JSONObject().put("type", "CREATE_FILE")
                .put("object_id", data.optString("board_id")).put("data", new JSONObject().put("name", name)
                .put("supress_feed", false)));
        // the server converts the uploaded document: one page of it, the file's first
        String boardId = data.optString("board_id");
        String fileId = answer.getJSONObject("data").optString("file_id");
        backend.item(boardId, fileId).put("first_page", createItem(boardId, fileId, "pages", "page_id", new JSONObject()
                .put("page_type", 10).put("width", 800).put("height", 1000).put("name", name).put("file", fileId)
                .put("sequence", 1)));
        return answer;
    }

    /** The agent goes offline: it leaves the signed-in user's "agents" list, pushed as a DELETE. */
    public static synchronized void agentLeaves(String agentId) throws JSONException {
        Backend b = current;
        b.list(b.userId, "", "agents").remove(agentId);
        pushAgent(b, agentId, "DELETE");
    }

    private static void pushAgent(Backend b, String agentId, String operation) throws JSONException {
        for (java.lang.ref.WeakReference<MxBinderSdkCoreWrapper> ref : MEET_CLIENTS) {
            MxBinderSdkCoreWrapper client = ref.get();
            if (client != null && client.backend == b) {
                client.pushRow(listKey(b.userId, "", "agents"), "agents", agentId, operation);
            }
        }
    }
}
