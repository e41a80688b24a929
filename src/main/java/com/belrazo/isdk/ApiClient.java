package com.belrazo.isdk;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.core.CoreListener;
import com.belrazo.isdk.core.CoreStateCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.ArrayList;

/**
 * The protocol client: sends Requests to the core, keeps long requests (subscriptions) with their
 * listeners, reports user and connection state, and reads the core's local object store, addressed
 * as (objectId, itemId, key). BinderSdkImpl is the implementation.
 */
public interface ApiClient {

    /**
     * Receives the response of a request: the completed one, and in-progress ones only when the
     * request needs progress.
     */
    interface ResponseCallback {
        void onResponse(Response response, String requestId);
    }

    /**
     * Listener of a long request (subscription), registered under its request id before it is
     * sent. onExecute gets the immediate result of sending (for a list, the whole list);
     * onResponse gets every later push (for a list, rows with an operation ADD, UPDATE or DELETE).
     */
    interface SubscribeListener {
        void onExecute(Response response, String requestId);

        void onResponse(Response response, String requestId);

        default void onSubscribeResponse(Response response, String requestId) {
            onExecute(response, requestId);
        }

        default void onInitialResponse(Response response, String requestId) {
            onExecute(response, requestId);
        }

        default void onSubscribeUpdate(Response response, String requestId) {
            onResponse(response, requestId);
        }

        default void onUpdate(Response response, String requestId) {
            onResponse(response, requestId);
        }

        default void onUpdated(Response response, String requestId) {
            onResponse(response, requestId);
        }

        default void onNotification(Response response, String requestId) {
            onResponse(response, requestId);
        }

        default void onNotify(Response response, String requestId) {
            onResponse(response, requestId);
        }

        default void onSubscriptionUpdate(Response response, String requestId) {
            onResponse(response, requestId);
        }
    }

    interface StateListener {
        void onUserStateChanged(UserState state, int detailCode);
    }

    interface ConnectionListener {
        void onConnectionStateChanged(ConnectionState state, ConnectionInfo info, ConnectionErrorType errorType);
    }

    interface NotificationListener {
        void onNotification(Bundle payload);
    }

    interface StorageListener {
        void onCloudStorageLimitExceeded(int detailCode, String message);

        void onMonthlyUploadLimitExceeded(Bundle data);
    }

    interface GroupStateListener {
        void onGroupStateChanged(String orgId, String orgName);
    }

    enum UserState {
        NONE, ONLINE, OFFLINE
    }

    enum ConnectionState {
        NONE, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING
    }

    /**
     * Proxy error of the connection.
     */
    enum ConnectionInfo {
        NONE, PROXY_DENIED, PROXY_FAILED, PROXY_PASSWD, OTHER
    }

    enum ConnectionErrorType {
        NONE, ERROR_TYPE_APPLICATION, ERROR_TYPE_NETWORK, ERROR_TYPE_PROXY, ERROR_TYPE_SYSTEM, ERROR_TYPE_PROTOBUF
    }

    /**
     * The network type handed to the core; the value is what the core takes.
     */
    enum NetworkType {
        NONE(0), WIFI(1), WAN(2);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    void init2(Context context, BinderSdkConfig config);

    void cleanup();

    Response sendRequest(Request request, ResponseCallback callback);

    default Response send(Request request, ResponseCallback callback) {
        return sendRequest(request, callback);
    }

    Response sendSyncRequest(Request request, ResponseCallback callback);

    void sendLongRequest(Request request);

    default void subscribe(Request request) {
        sendLongRequest(request);
    }

    default void sendSubscribeRequest(Request request) {
        sendLongRequest(request);
    }

    void registerSubscribeListener(String requestId, SubscribeListener listener);

    default void setSubscribeListener(String requestId, SubscribeListener listener) {
        registerSubscribeListener(requestId, listener);
    }

    default void subscribe(String requestId, SubscribeListener listener) {
        registerSubscribeListener(requestId, listener);
    }

    default void addSubscribeListener(String requestId, SubscribeListener listener) {
        registerSubscribeListener(requestId, listener);
    }

    void unregisterLongRequest(String requestId);

    default void cancelRequest(String requestId) {
        unregisterLongRequest(requestId);
    }

    default void unsubscribe(String requestId) {
        unregisterLongRequest(requestId);
    }

    default void removeSubscribeListener(String requestId) {
        unregisterLongRequest(requestId);
    }

    default void unregisterSubscribeListener(String requestId) {
        unregisterLongRequest(requestId);
    }

    void registerStateListener(StateListener listener);

    void unregisterStateListener(StateListener listener);

    void registerConnectionStatusListener(ConnectionListener listener);

    void unregisterConnectionStatusListener(ConnectionListener listener);

    void setNotificationListener(NotificationListener listener);

    void setStorageListener(StorageListener listener);

    void setGroupStateListener(GroupStateListener listener);

    void setCoreListener(CoreListener listener);

    void setCoreStateCallback(CoreStateCallback callback);

    UserState getUserState();

    ConnectionState getConnectionState();

    boolean isUserOnline();

    /**
     * The signed-in user's id, which is also the object id of the user's object in the store.
     */
    String getUserId();

    default String getUserObjectId() {
        return getUserId();
    }

    String getStringValue(String objectId, String itemId, String key);

    default String getStringProperty(String objectId, String itemId, String key) {
        return getStringValue(objectId, itemId, key);
    }

    default String getPropertyValue(String objectId, String itemId, String key) {
        return getStringValue(objectId, itemId, key);
    }

    default String getString(String objectId, String itemId, String key) {
        return getStringValue(objectId, itemId, key);
    }

    int getIntValue(String objectId, String itemId, String key);

    default int getInt(String objectId, String itemId, String key) {
        return getIntValue(objectId, itemId, key);
    }

    long getLongValue(String objectId, String itemId, String key);

    default long getLong(String objectId, String itemId, String key) {
        return getLongValue(objectId, itemId, key);
    }

    boolean getBooleanValue(String objectId, String itemId, String key);

    default boolean getBoolean(String objectId, String itemId, String key) {
        return getBooleanValue(objectId, itemId, key);
    }

    ArrayList<String> getStringList(String objectId, String itemId, String key);

    /**
     * True when the signed-in user owns the board object.
     */
    boolean isSelfOwned(String objectId);

    /**
     * True when the board object is loaded in the local store.
     */
    boolean isBoardLoaded(String objectId);

    /**
     * True for a board that exists only locally (not yet synced).
     */
    boolean isLocalObject(String objectId);

    String getTmpFolder();

    boolean getFlag(String flag);

    void setFlag(String flag, boolean value);

    void updateDeviceToken(String deviceToken, String vendor, String vendorExtra, String packageName,
            ResponseCallback callback);

    void updateDeviceTokenWithAccount2(String accountId, String deviceToken, String vendor, String vendorExtra,
            String packageName, ResponseCallback callback);

    void registerDeviceToken(String deviceToken, String vendor);

    void reconnectWithProxy(BinderSdkProxyConfig proxyConfig);

    void setAppBackground2();

    void statisticUserEnterForeground();

    void saveCacheToDisk2();

    void uploadCrashReport2(String filePath);
}
