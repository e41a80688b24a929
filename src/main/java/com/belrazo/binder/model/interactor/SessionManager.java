package com.belrazo.binder.model.interactor;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.core.CoreStateCallback;
import com.belrazo.isdk.impl.BinderSdkImpl;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The signed-in user's session, and the holder of the app's one client: initialize() creates the
 * BinderSdkImpl and starts it with the app's config; the model layer reaches it through
 * getApiClient(). Listeners set before initialize() are handed to the client when it is created.
 */
public class SessionManager extends BinderSessionInteractorImpl {
    private static final String TAG = "SessionManager";
    private static SessionManager instance;
    private static String appName;

    private Context context;
    private ApiClient client;
    private ApiClient.StateListener stateListener;
    private ApiClient.GroupStateListener groupStateListener;
    private ApiClient.StorageListener storageListener;
    private ApiClient.ConnectionListener connectionListener;
    private CoreStateCallback coreStateCallback;
    private ApiClient.NotificationListener eventListener;
    private OrgEntity org;
    private String anonymousUserId;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The current client; null before initialize() and after cleanup().
     */
    public static ApiClient getApiClient() {
        return getInstance().client;
    }

    public static ApiClient getClient() {
        return getApiClient();
    }

    public static SessionManager getCurrentSession() {
        return getInstance();
    }

    public static SessionManager getSession() {
        return getInstance();
    }

    public static SessionManager getBinderSessionInteractor() {
        return getInstance();
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * Keeps the application context that getContext() gives before initialize() runs.
     */
    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    /**
     * Creates the client and starts it: the listeners set so far are registered first, so the
     * first states the client reports reach them.
     */
    public void initialize(Application app, BinderSdkConfig config) {
        Log.i(TAG, "initialize: config={}", config);
        context = app.getApplicationContext();
        BinderSdkImpl sdk = new BinderSdkImpl();
        client = sdk;
        if (stateListener != null) sdk.registerStateListener(stateListener);
        if (connectionListener != null) sdk.registerConnectionStatusListener(connectionListener);
        sdk.setGroupStateListener(groupStateListener);
        sdk.setStorageListener(storageListener);
        sdk.setCoreStateCallback(coreStateCallback);
        sdk.setNotificationListener(eventListener);
        sdk.init2(context, config);
    }

    /**
     * Stops the client; getApiClient() gives null until the next initialize(). The signed-in
     * user's data, which that client served, goes with it.
     */
    public void cleanup() {
        release();
        if (org != null) {
            org.cleanup();
            org = null;
        }
        if (client != null) {
            client.cleanup();
            client = null;
        }
    }

    public void setStateListener(ApiClient.StateListener listener) {
        if (client != null) {
            if (stateListener != null) client.unregisterStateListener(stateListener);
            if (listener != null) client.registerStateListener(listener);
        }
        stateListener = listener;
    }

    public void setConnectionListener(ApiClient.ConnectionListener listener) {
        if (client != null) {
            if (connectionListener != null) client.unregisterConnectionStatusListener(connectionListener);
            if (listener != null) client.registerConnectionStatusListener(listener);
        }
        connectionListener = listener;
    }

    public void setGroupStateListener(ApiClient.GroupStateListener listener) {
        groupStateListener = listener;
        if (client != null) client.setGroupStateListener(listener);
    }

    public void setStorageListener(ApiClient.StorageListener listener) {
        storageListener = listener;
        if (client != null) client.setStorageListener(listener);
    }

    /**
     * The listener of the core's push notifications.
     */
    public void setEventListener(ApiClient.NotificationListener listener) {
        eventListener = listener;
        if (client != null) client.setNotificationListener(listener);
    }

    public void setCoreStateCallback(CoreStateCallback callback) {
        coreStateCallback = callback;
        if (client != null) client.setCoreStateCallback(callback);
    }

    /**
     * The signed-in user's org, kept up to date by its subscription; null while there is none.
     */
    public synchronized OrgEntity getOrg() {
        String orgId = client == null ? null : getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return null;
        }
        if (org == null || !orgId.equals(org.getObjectId())) {
            if (org != null) {
                org.cleanup();
            }
            org = new OrgEntity(client, orgId, true);
        }
        return org;
    }

    /**
     * The signed-in account's org (CoreSdk.getAccountContext()); after a session the server ended
     * with a reason (a refused sign-in) still that account's until releaseOrg(); else an empty org.
     */
    public synchronized OrgEntity getGroup() {
        OrgEntity current = getOrg();
        if (current == null) {
            current = org;
        }
        return current != null ? current : new OrgEntity(client, "");
    }

    /**
     * Drops the org of a session that ended (a plain sign-out).
     */
    public synchronized void releaseOrg() {
        if (org != null) {
            org.cleanup();
            org = null;
        }
    }

    /**
     * The tags of the signed-in user's org ("Quick_Links_Internal", ...) as JSON; null while there
     * is no org or its tags do not parse.
     */
    public JSONObject getConfig() {
        OrgEntity current = getOrg();
        String tags = current == null ? null : current.getGroupTags();
        if (TextUtils.isEmpty(tags)) {
            return null;
        }
        try {
            return new JSONObject(tags);
        } catch (JSONException e) {
            Log.w(TAG, "getConfig: bad org tags {}", tags);
            return null;
        }
    }

    /**
     * The name of the signed-in user's org; null while there is none.
     */
    public String getOrgName() {
        OrgEntity current = getOrg();
        return current == null ? null : current.getName();
    }

    /**
     * True when the signed-in user belongs to the org (is not an external client user); users of
     * other orgs and external binders are marked only for such a user.
     */
    public boolean isOrgMember() {
        return !getCurrentUser().isExternal();
    }

    public boolean isLoggedIn() {
        return getUserState() == ApiClient.UserState.ONLINE;
    }

    public ApiClient.UserState getUserState() {
        return client == null ? ApiClient.UserState.NONE : client.getUserState();
    }

    public ApiClient.ConnectionState getConnectionState() {
        return client == null ? ApiClient.ConnectionState.NONE : client.getConnectionState();
    }

    /**
     * True while the client's user is the guest that getAnonymousUser signed in (no account).
     */
    public boolean isAnonymous() {
        return anonymousUserId != null && anonymousUserId.equals(getUserId());
    }

    /**
     * The object id of the signed-in user; empty when nobody is signed in.
     */
    public String getUserId() {
        return client == null ? "" : client.getUserId();
    }

    /**
     * The binder of the chat open on screen (BinderAppManager's current binder); with no chat
     * open, an empty binder, which is no relation.
     */
    public UserBinder getCurrentBinder() {
        UserBinder binder = BinderAppManager.getInstance().getBinderModel();
        return binder != null ? binder : new UserBinder();
    }

    public String getMeetLink() {
        return LiveMeetManager.getInstance().getMeetUrl();
    }

    public String getStorageDir() {
        return client == null ? null : client.getTmpFolder();
    }

    public void uploadCrashFile(String path) {
        if (client != null) client.uploadCrashReport2(path);
    }

    /**
     * A null config turns the proxy off.
     */
    public void setProxyConfig(BinderSdkProxyConfig config) {
        if (client != null) client.reconnectWithProxy(config);
    }

    /**
     * Signs a guest in without an account (a meet link opened while no user is signed in); the
     * callback gets the guest's session key.
     */
    public void getAnonymousUser(final ResultCallback<String> callback) {
        if (client == null) {
            callback.onError(400, "not initialized");
            return;
        }
        Request request = new Request("LOGIN_ANONYMOUS");
        request.setRequestId(UUID.randomUUID().toString());
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    anonymousUserId = response.getData() == null ? null : response.getData().getString("user_id");
                    callback.onCompleted(response.getData() == null ? null : response.getData().getString("session_key"));
                } else if (response.isCompleted()) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Signs the user out: on the server too, unless local is true (then only on this device). The
     * callback gets the org object the session held (null if none was read).
     */
    public void logout(Boolean local, final ResultCallback<OrgEntity> callback) {
        final OrgEntity signedOutOrg = org;
        if (client == null) {
            if (callback != null) callback.onCompleted(null);
            return;
        }
        Request request = new Request("LOGOUT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setLocal(Boolean.TRUE.equals(local));
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (!response.isCompleted() || callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(signedOutOrg);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Stores the user's time zone (a supported zone id) on the server.
     */
    public void updateTimeZone(String timeZoneId, final ResultCallback<Void> callback) {
        if (client == null) {
            if (callback != null) callback.onError(400, "not initialized");
            return;
        }
        Request request = new Request("UPDATE_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.addDataItem("timezone", timeZoneId);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (!response.isCompleted() || callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * A JWT the server signs for the signed-in user, carrying payload (a JSON object) and valid for
     * ttlMillis (a quick link that opens a partner site as the user).
     */
    public static void createJwt(long ttlMillis, String payload, final ResultCallback<String> callback) {
        Request request = new Request("CREATE_JWT");
        request.addDataItem("payload", payload);
        request.addDataItem("ttl", ttlMillis);
        sendForString(request, "token", callback);
    }

    /**
     * The signed-in user's access token (a quick link whose site exchanges it for its own token).
     */
    public static void fetchAccessToken(final ResultCallback<String> callback) {
        sendForString(new Request("GET_ACCESS_TOKEN"), "access_token", callback);
    }

    private static void sendForString(Request request, final String key, final ResultCallback<String> callback) {
        ApiClient client = getApiClient();
        if (client == null) {
            if (callback != null) callback.onError(400, "not initialized");
            return;
        }
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (!response.isCompleted() || callback == null) {
                    return;
                }
                if (response.isSuccess() && response.getData() != null) {
                    callback.onCompleted(response.getData().getString(key));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * The whole url of a url the server gave (a bot's): a path is one of the server's domain, a whole url is itself.
     */
    public void resolveUrl(String url, ResultCallback<String> callback) {
        callback.onCompleted(url.startsWith("/") ? BinderAppManager.getInstance().getDomainUrl() + url : url);
    }

    /**
     * Takes the client's connection down (the app went to background with no meet running): the
     * core is told there is no network until onEnterForeground reads the device's network again.
     */
    public void disconnect() {
        if (client != null) NetworkNotifier.getInstance().setNetworkType2(ApiClient.NetworkType.NONE);
    }

    public void onEnterBackground() {
        if (client != null) client.setAppBackground2();
    }

    public void onEnterForeground() {
        if (client != null) client.statisticUserEnterForeground();
    }

    public void updateDeviceToken(String deviceToken, String vendor, String vendorExtra, String packageName,
                                  ApiClient.ResponseCallback callback) {
        if (client != null) client.updateDeviceToken(deviceToken, vendor, vendorExtra, packageName, callback);
    }

    public void updateDeviceTokenWithAccount(String accountId, String deviceToken, String vendor, String vendorExtra,
                                             String packageName, ApiClient.ResponseCallback callback) {
        if (client != null) {
            client.updateDeviceTokenWithAccount2(accountId, deviceToken, vendor, vendorExtra, packageName, callback);
        }
    }
}
