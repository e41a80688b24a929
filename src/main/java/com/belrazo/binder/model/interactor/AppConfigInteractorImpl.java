/*
 * Reads application configuration through the API client: a web app id that is looked up once per
 * instance and cached, and a full app config fetched by sending a READ_APP_CONFIG request.
 * fetchAppConfig sends the request and turns a successful response into an AppConfig, and
 * fetchWebAppConfig builds on it to report only whether that config is universal. The client is
 * taken from SessionManager once at construction, and each callback may be null.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AppConfig;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppConfigInteractorImpl implements AppConfigInteractor {
    private ApiClient sdk;

    /**
     * Per-instance cache keyed by config name; a stored null still counts as cached because
     * lookups test containsKey.
     */
    private Map<String, Object> configCache;

    public AppConfigInteractorImpl() {
        sdk = SessionManager.getApiClient();
        configCache = new HashMap<>();
    }

    /**
     * Returns null when there is no current session, and that null is passed straight to the
     * client lookup.
     */
    private String currentOrgId() {
        String orgId = null;
        BinderSessionInteractor sessionInteractor = SessionManager.getCurrentSession();
        if (sessionInteractor != null) {
            orgId = sessionInteractor.getOrgId();
        }
        return orgId;
    }

    @Override
    public String getWebAppId2() {
        String webAppId = null;
        // The first call with a client asks it for webapp_id under the current org and an empty
        // second key, then caches the answer, even null, so later calls never query again. With no
        // client and nothing cached it returns null and caches nothing.
        if (configCache.containsKey("webapp_id")) {
            webAppId = (String) configCache.get("webapp_id");
        } else if (sdk != null) {
            webAppId = sdk.getStringValue(currentOrgId(), "", "webapp_id");
            configCache.put("webapp_id", webAppId);
        }

        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    @Override
    public void fetchWebAppConfig(String webAppId, final ResultCallback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", webAppId);

        // read the app config.
        fetchAppConfig(webAppId, new ResultCallback<AppConfig>() {
            @Override
            public void onCompleted(AppConfig config) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", config.toString());
                if (callback != null) {
                    // Reduces the config to one flag: true only for a non-null config whose
                    // isUniversal is true.
                    callback.onCompleted(config != null && config.isUniversal());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    // Errors from fetchAppConfig are forwarded unchanged.
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public void fetchAppConfig(String webAppId, final ResultCallback<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);
        // get config data form api.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request req = new Request("READ_APP_CONFIG");
        // A fresh random id per call keeps concurrent requests apart.
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("webapp_id", webAppId);
        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", response.toString());
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    String clientId = data.getString("webapp_client_id");
                    // This local shadows the parameter, so the AppConfig carries the id the server
                    // returned, not the one requested.
                    String webAppId = data.getString("webapp_id");
                    String webAppName = data.getString("webapp_name");
                    boolean isUniversal = data.getBoolean("is_universal");
                    AppConfig config = new AppConfig(clientId, webAppId, webAppName, isUniversal);
                    if (callback != null) {
                        callback.onCompleted(config);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
