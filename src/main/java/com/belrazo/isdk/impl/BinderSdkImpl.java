/*
 * Implements the SDK client API on top of a native core that is loaded when the class loads and
 * created by init2. init2 registers a network-change receiver and starts long-lived subscriptions
 * for connection state, user state, group state, storage status and, if a listener is set,
 * notifications. Each subscription is keyed by a random UUID request id. Pushes for those ids come
 * back through onResponse(String, String), are routed to the matching SubscribeListener, update
 * the cached state fields and are fanned out to the registered listeners. One-shot requests go
 * through doSendRequest, which gives each request its own response listener. cleanup unsubscribes
 * and resets state; before init2 and after cleanup most calls return a default value or do
 * nothing, because no core exists.
 */
package com.belrazo.isdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.isdk.core.CoreListener;
import com.belrazo.isdk.core.CoreStateCallback;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.core.MxCoreSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.util.NetUtil;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Serves as the ApiClient facade, as the single CoreResponseListener for every request sent
 * through sendLongRequest, and as an Observer of NetworkNotifier so network-type changes reach the
 * core.
 */
public class BinderSdkImpl implements ApiClient, MxCoreSdk.CoreResponseListener, Observer {
    static {
        // The tracer is set up before the two native libraries load, all during class
        // initialisation, so class loading fails with an UnsatisfiedLinkError if either library
        // cannot be found.
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
    }

    private final static String TAG = BinderSdkImpl.class.getSimpleName() + "_JAVA_JNI";

    /**
     * When set, calling the ISDK API from a non-main thread throws.
     */
    public static boolean strictMainThreadCheck = false;

    /**
     * Set to true only at the very end of init2 and back to false by cleanup; cleanup does nothing
     * else while this is false.
     */
    private boolean initialized;

    /**
     * Taken from config.cachePath in init2; getTmpFolder returns an empty string while this is
     * still null.
     */
    private String rootFolder;
    /**
     * Written by user-state pushes: taken from user_id on ONLINE and OFFLINE, and cleared to null
     * on USER_STATE_NONE.
     */
    private String userId;

    /**
     * Each id is a fresh UUID made by its subscribe method and is the key both in
     * subscribeListeners and in the core's listener registry; unsubscribe methods null theirs out
     * so a second unsubscribe does nothing.
     */
    private String connectionStateRequestId;
    private String userStateRequestId;
    private String groupStateRequestId;
    private String notificationRequestId;
    private String storageRequestId;

    /**
     * Null until subscribeUserState or the first user-state push sets it; cleanup resets it to
     * NONE, not to null.
     */
    private UserState userState;

    /**
     * Together with proxyErrorState and connectionErrorType, holds the last values decoded from a
     * network-state push; the three are always handed to connection listeners as one set.
     */
    private ConnectionState connectionState = ConnectionState.NONE;

    private ConnectionInfo proxyErrorState = ConnectionInfo.NONE;
    private ConnectionErrorType connectionErrorType = ConnectionErrorType.NONE;

    /**
     * Registration rejects duplicates, and notification iterates over a copy of the list.
     */
    private ArrayList<StateListener> stateListeners;
    private ArrayList<ConnectionListener> connectionStatusListeners;
    /**
     * Maps a long-request id to its subscriber; the first registration for an id wins.
     */
    private HashMap<String, SubscribeListener> subscribeListeners;
    private NotificationListener notificationListener;
    private StorageListener storageListener;
    private GroupStateListener groupStateListener;

    /**
     * Null before init2 and after cleanup; methods that need it check for null and return early
     * with a default.
     */
    private MxCoreSdk coreSdk;

    /**
     * Flags held only in memory for the lifetime of an init2/cleanup cycle; cleanup empties the
     * map.
     */
    private Map<String, Boolean> flagMap;

    /**
     * Kept here so that a listener set before init2 can be passed to the core when init2 creates
     * it.
     */
    private CoreListener coreListener;
    private CoreStateCallback coreStateCallback;

    private Context context;

    /**
     * Only allocates the collections; the native core is not created until init2.
     */
    public BinderSdkImpl() {
        NetworkType networkType = NetworkType.WIFI;

        this.stateListeners = new ArrayList<StateListener>();
        this.connectionStatusListeners = new ArrayList<ApiClient.ConnectionListener>();
        this.subscribeListeners = new HashMap<String, SubscribeListener>();
        this.flagMap = new HashMap<String, Boolean>();
        this.initialized = false;
    }

    /**
     * Compares the calling thread's looper with the main looper. A call from another thread throws
     * only when strictMainThreadCheck is set; otherwise the check does nothing.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (strictMainThreadCheck)
                throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    /**
     * Iterates over an array copy, so a listener that registers or unregisters during its callback
     * does not cause a ConcurrentModificationException.
     */
    private void notifyConnectionStatusListeners() {
        if (null != this.connectionStatusListeners && this.connectionStatusListeners.isEmpty() == false) {
            ApiClient.ConnectionListener[] listeners = this.connectionStatusListeners
                    .toArray(new ApiClient.ConnectionListener[0]);
            for (ApiClient.ConnectionListener listener : listeners) {
                listener.onConnectionStateChanged(this.connectionState, proxyErrorState, connectionErrorType);
            }
        }
    }

    private void notifyStateListeners() {
        if (null != this.stateListeners && this.stateListeners.isEmpty() == false) {
            ApiClient.StateListener[] listeners = this.stateListeners.toArray(new StateListener[0]);
            for (ApiClient.StateListener listener : listeners) {
                // The cached detail code from the last user-state push is delivered together with
                // the state.
                listener.onUserStateChanged(this.userState, userStateDetailCode);
            }
        }
    }

    /**
     * Registers a listener for this request's later pushes, then sends the request. The immediate
     * result is handled the same way as a push: when completed, the core listener is unregistered
     * and the callback runs; while in progress, the callback runs only if the request asks for
     * progress. Returns the immediate Response, or null when no core exists.
     */
    private Response doSendRequest(final Request request, final ResponseCallback callback, boolean isSync) {
        checkMainThread();
        if (this.coreSdk == null) {
            Log.e(TAG, "sendRequest->Invalid SDK!");
            return null;
        }

        Log.d(TAG, "sendRequest: request={}", request);
        // register a listener for the responses to this request
        coreSdk.registerResponseListener(request.getRequestId(), new MxCoreSdk.CoreResponseListener() {

            @Override
            public void onResponse(String rsp, String requestId) {
                Log.d(TAG, "sendRequest: response={}", rsp);
                Response response = new Response(rsp);
                // A completed push removes the core's listener for this id, so no further pushes
                // for it are routed here.
                if (response.isCompleted()) {
                    coreSdk.unregisterRequest(requestId);
                    if (null != callback) {
                        callback.onResponse(response, requestId);
                    }
                } else if (response.isInProgress()) {
                    if (null != callback) {
                        if (request.isProgressNeeded()) {
                            callback.onResponse(response, request.getRequestId());
                        }
                    }
                }
            }

        });

        // isSync is false for sendRequest and true for sendSyncRequest; it is the only difference
        // between the two.
        MxCoreSdk.CoreResult result = coreSdk.sendRequest(request, isSync);
        // Built from the status value and content of the core result, while pushes are parsed from
        // a single raw string.
        Response response = new Response(result.getStatus().getValue(), result.getContent());
        if (response.isCompleted()) {
            coreSdk.unregisterRequest(request.getRequestId());
            if (null != callback)
                callback.onResponse(response, request.getRequestId());
        } else if (response.isInProgress()) {
            if (null != callback) {
                if (request.isProgressNeeded()) {
                    callback.onResponse(response, request.getRequestId());
                }
            }
        }
        return response;
    }

    /**
     * Subscribes to network connection state changes.
     */
    private void subscribeConnectionStates() {
        Log.d(TAG, "subscribeConnectionStates");

        Request request = new Request("SUBSCIBE_NETWORK_STATE");
        // A new id on every call; it is stored so that cleanup can unregister it.
        this.connectionStateRequestId = UUID.randomUUID().toString();
        request.setRequestId(connectionStateRequestId);
        request.setLongRequest(true);
        // The subscriber has to be in the map before sendLongRequest, which looks it up to deliver
        // onExecute.
        registerSubscribeListener(connectionStateRequestId, new SubscribeListener() {
            @Override
            public void onResponse(final Response response, String requestId) {
                Log.w(TAG, "onResponse response=" + response);
                ResponseData data = response.getData();
                String status = data.getStringValue("state");
                // Error Code of Proxy
                final int errorCode = data.getIntValue("ERROR_CODE");
                // Error type of the connection
                final int errorCodeType = data.getIntValue("ERROR_CODE_TYPE");

                // Any status text other than the three cases below leaves the state as NONE.
                ConnectionState userState = ConnectionState.NONE;
                switch (status) {
                case "NETWORK_STATE_CONNECTED":
                    userState = ConnectionState.CONNECTED;
                    break;
                case "NETWORK_STATE_DISCONNECTED":
                    userState = ConnectionState.DISCONNECTED;
                    break;
                case "NETWORK_STATE_RECONNECTING":
                    userState = ConnectionState.RECONNECTING;
                    break;
                }
                // Written before the two error fields; listeners read all three only after every
                // field is updated.
                connectionState = userState;

                // The code maps 0 to NONE, 4 to PROXY_DENIED, 9 to PROXY_FAILED, 13 to
                // PROXY_PASSWD and 100 to OTHER; any other value also maps to NONE.
                switch (errorCode) {
                case 0:
                    proxyErrorState = ConnectionInfo.NONE;
                    break;
                case 4:
                    proxyErrorState = ConnectionInfo.PROXY_DENIED;
                    break;
                case 9:
                    proxyErrorState = ConnectionInfo.PROXY_FAILED;
                    break;
                case 13:
                    proxyErrorState = ConnectionInfo.PROXY_PASSWD;
                    break;
                case 100:
                    proxyErrorState = ConnectionInfo.OTHER;
                    break;
                default:
                    proxyErrorState = ConnectionInfo.NONE;
                }

                // Values 10 to 50 in steps of ten select the error types below; for example 30
                // gives ERROR_TYPE_PROXY, and 0 or any unlisted value gives NONE.
                switch (errorCodeType) {
                case 0:
                    connectionErrorType = ConnectionErrorType.NONE;
                    break;
                case 10:
                    connectionErrorType = ConnectionErrorType.ERROR_TYPE_APPLICATION;
                    break;
                case 20:
                    connectionErrorType = ConnectionErrorType.ERROR_TYPE_NETWORK;
                    break;
                case 30:
                    connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROXY;
                    break;
                case 40:
                    connectionErrorType = ConnectionErrorType.ERROR_TYPE_SYSTEM;
                    break;
                case 50:
                    connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROTOBUF;
                    break;
                default:
                    connectionErrorType = ConnectionErrorType.NONE;
                }

                Log.w(TAG, "subscribeConnectionStates onReponse userState" + userState);
                // Connection listeners are notified on every push, even when nothing changed,
                // unlike user-state listeners.
                notifyConnectionStatusListeners();
            }

            @Override
            public void onExecute(final Response response, String requesetId) {
            }
        });
        sendLongRequest(request);
    }

    /**
     * Only successful pushes that carry data reach the group listener. The listener field is read
     * when each push arrives, so a listener set after init2 still receives later changes.
     */
    private void subscribeGroupState() {
        Log.w(TAG, "subscribeGroupState()");
        Request request = new Request("SUBSCRIBE_GROUP_STATE");
        groupStateRequestId = UUID.randomUUID().toString();
        request.setRequestId(groupStateRequestId);
        request.setLongRequest(true);
        registerSubscribeListener(groupStateRequestId, new SubscribeListener() {

            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        String orgId = responseData.getStringValue("org_id");
                        String orgName = responseData.getStringValue("org_name");
                        if (groupStateListener != null)
                            groupStateListener.onGroupStateChanged(orgId, orgName);
                    }
                }
            }

            @Override
            public void onExecute(Response response, String requestId) {
            }

        });
        sendLongRequest(request);
    }

    /**
     * Returns early when no core exists, so a listener set before init2 is subscribed by init2
     * instead. It also returns early while an id is stored, which prevents a second subscription
     * for the same core.
     */
    private void subscribeNotification() {
        Log.w(TAG, "subscribeNotification()");
        if (null == coreSdk) {
            return;
        }
        if (!StringUtils.isEmpty(this.notificationRequestId)) {
            Log.w(TAG, "Notification already subscribed, please clean up first!");
            return;
        }
        Request request = new Request("SUBSCIBE_GCM_PUSH_NOTIFICATION");
        this.notificationRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.notificationRequestId);
        request.setLongRequest(true);
        registerSubscribeListener(this.notificationRequestId, new SubscribeListener() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (notificationListener != null) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        // Every key in the push is copied into the Bundle as a string through
                        // getStringValue, whatever its original type.
                        Bundle bundle = new Bundle();
                        List<String> keys = responseData.getKeys();
                        if (keys != null && keys.size() > 0) {
                            for (int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                bundle.putString(key, responseData.getStringValue(key));
                            }
                        }
                        Log.d(TAG, "onNotification(), payload = " + bundle);
                        // The listener is called even when the push has no keys; in that case it
                        // receives an empty Bundle.
                        notificationListener.onNotification(bundle);
                    }
                }
            }

            @Override
            public void onExecute(Response response, String requesetId) {
            }
        });
        sendLongRequest(request);
    }

    /**
     * Only ERROR pushes are acted on, and their error_type selects which storage-listener method
     * runs; other error types are ignored.
     */
    private void subscribeStorageStatus() {
        Log.w(TAG, "subscribeStorageStatus()");
        Request request = new Request("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        this.storageRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.storageRequestId);
        request.setLongRequest(true);
        registerSubscribeListener(this.storageRequestId, new SubscribeListener() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.ERROR) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        String errorType = responseData
                                .getString("error_type");
                        final int detailCode = responseData
                                .getInt("detail_code");
                        String message = responseData
                                .getString("message");

                        if ("EXCEET_CLOUD_STORAGE_LIMITATION".equals(errorType)) {
                            if (storageListener != null)
                                storageListener.onCloudStorageLimitExceeded(detailCode, message);
                        } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION"
                                .equals(errorType)) {
                            // The Bundle uses the same key names as the push data, so callers read
                            // detail_code, message, is_org, org_name and the two monthly_upload
                            // values by those names.
                            Bundle data = new Bundle();
                            data.putInt("detail_code", detailCode);
                            data.putString("message", message);
                            data.putBoolean(
                                    "is_org",
                                    responseData.getBoolean("is_org"));
                            data.putString(
                                    "org_name",
                                    responseData.getStringValue("org_name"));
                            data.putLong(
                                    "monthly_upload_current",
                                    responseData
                                            .getLong("monthly_upload_current"));
                            data.putLong(
                                    "monthly_upload_max",
                                    responseData
                                            .getLong("monthly_upload_max"));
                            if (storageListener != null)
                                storageListener.onMonthlyUploadLimitExceeded(data);
                        }
                    }
                }
            }

            @Override
            public void onExecute(Response response, String requesetId) {
            }
        });
        sendLongRequest(request);
    }

    /**
     * The last detail_code seen on a non-offline user-state push; cleanup resets it to 0.
     */
    private int userStateDetailCode = 0;

    /**
     * Subscribes the user state changes.
     */
    private void subscribeUserState() {
        Log.d(TAG, "subscribeUserStateUpdate");
        Request request = new Request("SUBSCRIBE_USER_STATE");
        userStateRequestId = UUID.randomUUID().toString();
        request.setRequestId(userStateRequestId);
        request.setLongRequest(true);

        registerSubscribeListener(userStateRequestId, new SubscribeListener() {
            @Override
            public void onResponse(final Response response, String requestId) {
                String status = response.getData().getString("state");
                Log.d(TAG, "strUserState=" + status);
                UserState userState = UserState.NONE;
                ResponseData datas = response.getData();
                boolean detailCodeChanged = false;

                // OFFLINE pushes and pushes without detail_code keep the stored code. Example: an
                // ONLINE push with detail_code 5 while the stored code is 0 stores 5 and marks it
                // as changed.
                if (!"USER_STATE_OFFLINE".equals(status) && datas.hasKey("detail_code")) {
                    int detailCode = datas.getIntValue("detail_code");
                    if (detailCode != userStateDetailCode) {
                        userStateDetailCode = detailCode;
                        detailCodeChanged = true;
                    }
                }

                // userId is updated on every ONLINE or OFFLINE push, even when the state itself
                // does not change.
                if ("USER_STATE_ONLINE".equals(status)) {
                    userState = UserState.ONLINE;
                    userId = datas.getStringValue("user_id");
                } else if ("USER_STATE_OFFLINE".equals(status)) {
                    userState = UserState.OFFLINE;
                    userId = datas.getStringValue("user_id");
                } else if ("USER_STATE_NONE".equals(status)) {
                    userState = UserState.NONE;
                    userId = null;
                }

                Log.d(TAG, "subscribeUserStateUpdate onResponse userState" + userState);
                // Listeners are notified only when the state or the detail code changes. Example:
                // two ONLINE pushes in a row with the same code notify only once.
                if (BinderSdkImpl.this.userState != userState || detailCodeChanged) {
                    BinderSdkImpl.this.userState = userState;
                    notifyStateListeners();
                }
            }

            @Override
            public void onExecute(Response response, String requesetId) {

            }
        });
        sendLongRequest(request);

        // Gives listeners an initial NONE state when no push has set one yet. Because cleanup
        // leaves the state as NONE rather than null, this fires only on the first init2 of an
        // instance.
        if (userState == null) {
            userState = UserState.NONE;
            notifyStateListeners();
        }
    }

    /**
     * Sends the unsubscribe request with the subscription's own id so the core can match it, then
     * removes both the core listener and the local subscriber, and finally clears the id.
     */
    private void unsubscribeGroupState() {
        Log.w(TAG, "unsubscribeGroupState(), mGroupStateRequestId = " + groupStateRequestId);
        if (!StringUtils.isEmpty(groupStateRequestId)) {
            Request request = new Request("UNSUBSCRIBE_GROUP_STATE");
            request.setRequestId(groupStateRequestId);
            sendRequest(request, null);
            unregisterLongRequest(groupStateRequestId);
            groupStateRequestId = null;
        }
    }

    private void unsubscribeNotification() {
        Log.w(TAG, "unsubscribeNotification(), mNotificationRequestId = " + notificationRequestId);
        if (!StringUtils.isEmpty(this.notificationRequestId)) {
            Request request = new Request("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            request.setRequestId(this.notificationRequestId);
            sendRequest(request, null);
            unregisterLongRequest(this.notificationRequestId);
            this.notificationRequestId = null;
        }
    }

    /**
     * Sends the unsubscribe request under the stored id and then clears the id; cleanup empties
     * the subscriber map separately.
     */
    private void unsubscribeStorageStatus() {
        Log.w(TAG, "unsubscribeStorageStatus(), mStorageRequestId = " + storageRequestId);
        if (!StringUtils.isEmpty(this.storageRequestId)) {
            Request request = new Request("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            request.setRequestId(this.storageRequestId);
            sendRequest(request, null);
            this.storageRequestId = null;
        }
    }

    /**
     * Runs for the connectivity and Wi-Fi state broadcasts registered in init2 and recomputes the
     * network type.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType(context);
        }
    };

    /**
     * No network maps to NONE, Wi-Fi maps to WIFI and every other state maps to WAN. The type is
     * handed to NetworkNotifier; update() receives NetworkType values from that notifier and
     * forwards them to the core.
     */
    private void updateNetworkType(Context context) {
        NetUtil.NetworkState state = NetUtil.getNetworkState(context);
        NetworkType type = NetworkType.WAN;
        switch (state) {
        case NET_NO:
            type = NetworkType.NONE;
            break;
        case NET_WIFI:
            type = NetworkType.WIFI;
            break;
        default:
            type = NetworkType.WAN;
            break;
        }
        NetworkNotifier.getInstance().setNetworkType2(type);
    }

    /**
     * The request name depends on whether accountId is empty. account_id, vendor, vendor_ext and
     * app_id are added only when non-empty, while device_token is always added.
     */
    @Override
    public void updateDeviceTokenWithAccount2(final String accountId, final String deviceToken,
            final String vendor, String vendorExtra, String packageName, ResponseCallback callback) {
        Log.d(TAG, "updateDeviceTokenWithAccount(), vendor=" + vendor + ", extra=" + vendorExtra
                + ", packageName=" + packageName);
        Request request = new Request(TextUtils.isEmpty(accountId) ? "UPDATE_DEVICE_TOKEN"
                : "UPDATE_DEVICE_TOKEN_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId))
            request.addDataItem("account_id", accountId);
        if (!StringUtils.isEmpty(vendor))
            request.addDataItem("vendor", vendor);
        request.addDataItem("device_token", deviceToken);
        if (!StringUtils.isEmpty(vendorExtra))
            request.addDataItem("vendor_ext", vendorExtra);
        if (!StringUtils.isEmpty(packageName))
            request.addDataItem("app_id", packageName);

        Log.d(TAG, "updateDeviceTokenWithAccount: req={}", request);
        sendRequest(request, callback);
    }

    /**
     * The listener is called back at once with the current state, which is null before init2, and
     * this happens even if it was already registered.
     */
    @Override
    public void registerStateListener(StateListener listener) {
        if (null != listener) {
            if (this.stateListeners.contains(listener) == false)
                this.stateListeners.add(listener);
            listener.onUserStateChanged(userState, userStateDetailCode);
        }
    }

    /**
     * Fire-and-forget: no response listener is registered and the result is ignored; without a
     * core nothing is sent.
     */
    @Override
    public void setAppBackground2() {
        Log.d(TAG, "setAppBackground() start");
        Request request = new Request("app_background");
        request.setRequestId(UUID.randomUUID().toString());
        if (null != coreSdk) {
            coreSdk.sendRequest(request, false);
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * A null config turns the proxy off; the first argument is the on/off switch, and the
     * remaining values are zeroed or empty.
     */
    @Override
    public void reconnectWithProxy(BinderSdkProxyConfig proxyConfig) {
        if (null == this.coreSdk) {
            Log.w(TAG, "reconnectWithProxy: invalid core sdk");
            return;
        }

        if (null != proxyConfig) {
            this.coreSdk.setProxy(true, proxyConfig.httpEnabled, proxyConfig.socket5Enabled,
                    proxyConfig.httpsEnabled, proxyConfig.isSuccessed, proxyConfig.tryCounts,
                    proxyConfig.proxy, proxyConfig.port, proxyConfig.authentication,
                    proxyConfig.name, proxyConfig.pass);
        } else
            this.coreSdk.setProxy(false, false, false, false, false, 0, "", 0, false, "", "");
    }

    @Override
    public Response sendRequest(Request request, ResponseCallback callback) {
        return doSendRequest(request, callback, false);
    }

    /**
     * Builds root/user/tmp/ and creates the directories if they are missing, using "anonymous"
     * when there is no user id. Example: root "/data/cache" and user "u1" give
     * "/data/cache/u1/tmp/".
     */
    @Override
    public String getTmpFolder() {
        if (rootFolder == null) {
            Log.w(TAG, "root folder is null!");
            return "";
        }

        String user = StringUtils.isEmpty(getUserId()) ? "anonymous" : getUserId();
        StringBuffer filePath = new StringBuffer();
        filePath.append(rootFolder);
        // Adds the separator only if the root lacks one, so "/data/cache" and "/data/cache/"
        // produce the same path.
        if (rootFolder.endsWith(File.separator) == false)
            filePath.append(File.separator);
        filePath.append(user).append(File.separator).append("tmp").append(File.separator);
        File file = new File(filePath.toString());
        if (false == file.exists())
            file.mkdirs();

        return filePath.toString();
    }

    @Override
    public void updateDeviceToken(String deviceToken, String vendor, String vendorExtra,
            String packageName, ResponseCallback callback) {
        updateDeviceTokenWithAccount2(null, deviceToken, vendor, vendorExtra, packageName, callback);
    }

    @Override
    public void setGroupStateListener(GroupStateListener listener) {
        this.groupStateListener = listener;
    }

    /**
     * Same contract as registerStateListener: duplicates are skipped and the current connection
     * values are delivered at once.
     */
    @Override
    public void registerConnectionStatusListener(ConnectionListener listener) {
        if (null != listener) {
            if (this.connectionStatusListeners.contains(listener) == false)
                this.connectionStatusListeners.add(listener);
            listener.onConnectionStateChanged(connectionState, this.proxyErrorState, this.connectionErrorType);
        }
    }

    /**
     * Stored so init2 can pass it on if the core does not exist yet; otherwise it is applied to
     * the core immediately.
     */
    @Override
    public void setCoreListener(CoreListener listener) {
        this.coreListener = listener;
        if (null != this.coreSdk) {
            this.coreSdk.setCoreListener(listener);
        }
    }

    @Override
    public void setCoreStateCallback(CoreStateCallback callback) {
        this.coreStateCallback = callback;
        if (null != this.coreSdk) {
            this.coreSdk.setCoreStateCallback(callback);
        }
    }

    /**
     * Without a core these getters return fixed defaults: null here, 0 for int, -1 for long and
     * false for boolean.
     */
    @Override
    public ArrayList<String> getStringList(String path, String dataId, String key) {
        if (null == this.coreSdk) {
            return null;
        }

        return this.coreSdk.getStringList(path, dataId, key);
    }

    /**
     * The detail code is reset before the initialized check, so it happens even when cleanup
     * otherwise does nothing. Single listeners and the context are kept, so a later init2 skips
     * registering the receiver again and resubscribes notifications if a notification listener is
     * still set.
     */
    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup() mIsInitialized=" + initialized);
        checkMainThread();
        this.userStateDetailCode = 0;
        if (this.initialized == false) {
            Log.w(TAG, "cleanup() SDK is invalid state!");
            return;
        }

        if (null != coreSdk) {
            // The unsubscribes run before the core is cleaned up and nulled, because they send
            // through sendRequest, which does nothing once coreSdk is null.
            unsubscribeNotification();
            unsubscribeGroupState();
            unsubscribeStorageStatus();
            // Connection and user-state subscriptions get no unsubscribe request; only their core
            // listeners are removed.
            if (null != this.connectionStateRequestId)
                coreSdk.unregisterRequest(this.connectionStateRequestId);
            if (null != this.userStateRequestId)
                coreSdk.unregisterRequest(this.userStateRequestId);
            coreSdk.cleanup();
            coreSdk = null;
        }
        if (null != this.stateListeners)
            this.stateListeners.clear();

        if (null != this.connectionStatusListeners)
            this.connectionStatusListeners.clear();

        if (null != this.subscribeListeners)
            this.subscribeListeners.clear();

        if (null != this.flagMap)
            this.flagMap.clear();

        // Stops network-type updates from reaching this instance until init2 adds it again.
        NetworkNotifier.getInstance().deleteObserver(this);
        connectionState = ConnectionState.NONE;
        proxyErrorState = ConnectionInfo.NONE;
        connectionErrorType = ConnectionErrorType.NONE;
        userState = UserState.NONE;
        initialized = false;
        Log.d(TAG, "cleanup() end");
    }

    @Override
    public String getStringValue(String path, String dataId, String key) {
        if (null == this.coreSdk) {
            return null;
        }

        return this.coreSdk.getStringValue(path, dataId, key);
    }

    @Override
    public int getIntValue(String path, String dataId, String key) {
        if (null == this.coreSdk) {
            return 0;
        }

        return this.coreSdk.getIntValue(path, dataId, key);
    }

    @Override
    public long getLongValue(String path, String dataId, String key) {
        if (null == this.coreSdk) {
            return -1;
        }

        return this.coreSdk.getLongValue(path, dataId, key);
    }

    /**
     * Can run again after cleanup: the core is recreated, but the receiver is registered only for
     * the first non-null context. The boolean from core init is only logged, and the subscriptions
     * below are sent either way.
     */
    @Override
    public void init2(Context context, BinderSdkConfig config) {
        Log.i(TAG, "init config=" + config);
        checkMainThread();

        // Computes the current network type once before registering for changes, so the notifier
        // starts with a value.
        if (this.context == null && context != null) {
            this.context = context;
            updateNetworkType(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            this.context.registerReceiver(networkChangeReceiver, filter);
        }

        // create the core SDK wrapper
        if (coreSdk == null) {
            coreSdk = new MxBinderSdkCoreWrapper();
            coreSdk.setCoreStateCallback(coreStateCallback);
            coreSdk.setCoreListener(this.coreListener);
        }

        // The context passed in is used only if none was stored before; otherwise the stored one
        // is used.
        boolean bRet = this.coreSdk.init(this.context, config);

        // record the data root folder
        this.rootFolder = config.cachePath;
        Log.d(TAG, "init(), bRet=" + bRet);
        Log.d(TAG, "init(), mDataRootFolder=" + this.rootFolder);

        // observe network type changes
        NetworkNotifier.getInstance().addObserver(this);
        // connection state will be first received here
        this.subscribeConnectionStates();
        // user state will be first received at here
        this.subscribeUserState();
        // group state will be first received at here
        this.subscribeGroupState();
        // subscribe storage status
        this.subscribeStorageStatus();
        // subscribe notifications if a listener was set before the core existed
        if (this.notificationListener != null)
            this.subscribeNotification();
        // Set last, so cleanup treats a partly completed init2 as not initialised.
        this.initialized = true;
    }

    @Override
    public boolean getBooleanValue(String path, String dataId, String key) {
        if (null == this.coreSdk) {
            return false;
        }

        return this.coreSdk.getBooleanValue(path, dataId, key);
    }

    /**
     * A null path is rejected, but an empty string is sent as-is; without a core nothing is sent.
     */
    @Override
    public void uploadCrashReport2(String filePath) {
        if (filePath == null) {
            Log.w(TAG, "<filePath> cannot be null!");
            return;
        }

        Request request = new Request("UPLOAD_CRASH_REPORT_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("crash_file", filePath);
        Log.d(TAG, "uploadCrashReport(), req=" + request);

        if (null != coreSdk) {
            coreSdk.sendRequest(request, false);
        }
    }

    /**
     * A second listener for an id that is already registered is silently ignored until
     * unregisterLongRequest removes the first one.
     */
    @Override
    public void registerSubscribeListener(String requestId, SubscribeListener listener) {
        Log.d(TAG, "registerSubscribeListener requestId=" + requestId + " listener=" + listener);
        if (this.subscribeListeners.get(requestId) == null) {
            this.subscribeListeners.put(requestId, listener);
        }
    }

    /**
     * Without a core neither the core listener nor the local map entry is removed.
     */
    @Override
    public void unregisterLongRequest(String requestId) {
        Log.d(TAG, "unregisterLongRequest requestId=" + requestId);
        if (null != coreSdk) {
            coreSdk.unregisterRequest(requestId);
            this.subscribeListeners.remove(requestId);
        }
    }

    @Override
    public void saveCacheToDisk2() {
        Log.d(TAG, "saveCacheToDisk() start");
        Request request = new Request("SAVE_CACHE");
        request.setRequestId(UUID.randomUUID().toString());
        if (null != coreSdk) {
            coreSdk.sendRequest(request, false);
        }
    }

    @Override
    public void registerDeviceToken(String deviceToken, String vendor) {
        updateDeviceToken(deviceToken, vendor, null, null, null);
    }

    @Override
    public void unregisterStateListener(StateListener listener) {
        if (null != listener) {
            this.stateListeners.remove(listener);
        }
    }

    @Override
    public void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
        if (listener != null)
            subscribeNotification();
    }

    @Override
    public void unregisterConnectionStatusListener(ConnectionListener listener) {
        if (null != listener) {
            this.connectionStatusListeners.remove(listener);
        }
    }

    @Override
    public void sendLongRequest(Request request) {
        checkMainThread();
        if (null == coreSdk) {
            Log.e(TAG, "sendLongRequest invalid SDK or listener");
            return;
        }

        Log.v("###", "sendLongRequest: request={}", request);
        request.setLongRequest(true);
        // This instance is the core listener for every long request, and onResponse(String,
        // String) dispatches pushes by id through subscribeListeners.
        coreSdk.registerResponseListener(request.getRequestId(), this);
        MxCoreSdk.CoreResult result = coreSdk.sendRequest(request, false);
        // The immediate result of sending always goes to the subscriber's onExecute, whatever its
        // status. Later pushes for this id arrive through onResponse(String, String). The
        // subscriber must be registered before this call, which is why every subscribe method
        // calls registerSubscribeListener first.
        SubscribeListener subscribeListener = subscribeListeners.get(request.getRequestId());
        if (subscribeListener != null) {
            subscribeListener.onExecute(new Response(result.getContent()), request.getRequestId());
        }
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setStorageListener(StorageListener listener) {
        this.storageListener = listener;
    }

    @Override
    public boolean getFlag(String flag) {
        // A flag that was never set reads as false.
        Boolean b = flagMap.get(flag);
        if (b != null)
            return b;
        else
            return false;
    }

    /**
     * Shared dispatcher for long-request pushes; a push whose id has no subscriber is dropped.
     */
    @Override
    public void onResponse(String rsp, String requestId) {
        Response response = new Response(rsp);
        SubscribeListener subscribeListener = subscribeListeners.get(requestId);
        if (subscribeListener != null) {
            subscribeListener.onResponse(response, requestId);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only NetworkType payloads are acted on; they are passed to the core as their numeric
        // value.
        if (data instanceof NetworkType) {
            Log.d(TAG, "update(), network type: " + data);
            if (null != coreSdk) {
                coreSdk.setNetworkType(((NetworkType) data).getValue());
            }
        }
    }

    @Override
    public Response sendSyncRequest(Request request, ResponseCallback callback) {
        return doSendRequest(request, callback, true);
    }

    @Override
    public UserState getUserState() {
        return userState;
    }

    @Override
    public boolean isUserOnline() {
        return userState == UserState.OFFLINE || userState == UserState.ONLINE;
    }

    @Override
    public void setFlag(String flag, boolean value) {
        flagMap.put(flag, Boolean.valueOf(value));
    }

    @Override
    public void statisticUserEnterForeground() {
        // Recomputes the network type from the stored context before sending the foreground event;
        // without a core the event is not sent.
        Log.d(TAG, "statisticUserEnterForground() start");
        updateNetworkType(context);
        Request request = new Request("enter_foreground");
        request.setRequestId(UUID.randomUUID().toString());
        if (null != coreSdk) {
            coreSdk.sendRequest(request, false);
        }
    }

    /**
     * A board is self-owned when its owner is the user's own member in it.
     */
    @Override
    public boolean isSelfOwned(String objectId) {
        // True only when self_board_user is non-empty and equals owner. Example: both are "m1"
        // gives true, while an empty self value gives false even if owner is also empty.
        String self = getStringValue(objectId, "", "self_board_user");
        return !StringUtils.isEmpty(self) && self.equals(getStringValue(objectId, "", "owner"));
    }

    /**
     * A board is loaded once the store knows the user's own member in it.
     */
    @Override
    public boolean isBoardLoaded(String objectId) {
        // Also false when no core exists, because getStringValue then returns null.
        return !StringUtils.isEmpty(getStringValue(objectId, "", "self_board_user"));
    }

    @Override
    public boolean isLocalObject(String objectId) {
        // False when no core exists or when is_local is not set to true.
        return getBooleanValue(objectId, "", "is_local");
    }
}
