package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.ArrayList;

/**
 * Stand-in for the native core (libmxisdkcore). Phase A skeleton: refuses every request.
 */
public class MxBinderSdkCoreWrapper implements MxCoreSdk {
    public boolean init(Context context, BinderSdkConfig config) { return true; }
    public void cleanup() { }
    public void registerResponseListener(String requestId, CoreResponseListener listener) { }
    public void unregisterRequest(String requestId) { }
    public CoreResult sendRequest(Request request, boolean isSync) {
        return new CoreResult(Response.ResponseStatus.ERROR, "{\"status\":\"ERROR\"}");
    }
    public void setProxy(boolean enabled, boolean httpEnabled, boolean socket5Enabled, boolean httpsEnabled,
            boolean isSuccessed, int tryCounts, String proxy, int port, boolean authentication, String name,
            String pass) { }
    public void setNetworkType(int networkType) { }
    public void setCoreListener(CoreListener listener) { }
    public void setCoreStateCallback(CoreStateCallback callback) { }
    public String getStringValue(String objectId, String itemId, String key) { return null; }
    public int getIntValue(String objectId, String itemId, String key) { return 0; }
    public long getLongValue(String objectId, String itemId, String key) { return 0; }
    public boolean getBooleanValue(String objectId, String itemId, String key) { return false; }
    public ArrayList<String> getStringList(String objectId, String itemId, String key) { return null; }
}
