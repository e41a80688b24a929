package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.ArrayList;

/**
 * The core under the protocol client: it takes requests, answers them directly (CoreResult) and
 * later through the response listener registered under the request id, and holds the local object
 * store that the get*Value methods read. MxBinderSdkCoreWrapper is the implementation.
 */
public interface MxCoreSdk {

    /**
     * Receives responses and pushes for a request id, as the response JSON.
     */
    interface CoreResponseListener {
        void onResponse(String json, String requestId);
    }

    /**
     * The direct result of sendRequest: a status and the response JSON.
     */
    class CoreResult {
        private final Response.ResponseStatus status;
        private final String content;

        public CoreResult(Response.ResponseStatus status, String content) {
            this.status = status;
            this.content = content;
        }

        public Response.ResponseStatus getStatus() {
            return status;
        }

        public String getContent() {
            return content;
        }
    }

    boolean init(Context context, BinderSdkConfig config);

    void cleanup();

    void registerResponseListener(String requestId, CoreResponseListener listener);

    void unregisterRequest(String requestId);

    CoreResult sendRequest(Request request, boolean isSync);

    void setProxy(boolean enabled, boolean httpEnabled, boolean socket5Enabled, boolean httpsEnabled,
            boolean isSuccessed, int tryCounts, String proxy, int port, boolean authentication, String name,
            String pass);

    void setNetworkType(int networkType);

    void setCoreListener(CoreListener listener);

    void setCoreStateCallback(CoreStateCallback callback);

    String getStringValue(String objectId, String itemId, String key);

    int getIntValue(String objectId, String itemId, String key);

    long getLongValue(String objectId, String itemId, String key);

    boolean getBooleanValue(String objectId, String itemId, String key);

    ArrayList<String> getStringList(String objectId, String itemId, String key);
}
