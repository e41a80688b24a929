/*
 * Loads and caches the organization group for the configured domain, caches the SSO settings, and
 * sends two org-related requests. The group comes from an HTTP GET of domain + "/group" that runs
 * on the network executor. The parsed result is posted back to the main handler and passed through
 * retrieveGroup, which keeps a per-domain cache and makes concurrent default-domain callers share
 * one request. The default-domain result is kept in cachedGroup with its fetch time and counts as
 * stale after one day. getGroup prefers an OrgEntity built from the org key, then that cache, then
 * an empty entity. Construction starts the first group and settings fetch at once if the SDK is
 * ready, otherwise on the first connected network state; release undoes that registration.
 */
package com.belrazo.core;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;
import com.belrazo.util.SSLSocketFactoryCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class GroupManager {
    private static final String TAG = "GroupManager";
    private final ApiClient client;
    private final String domain; // company domain
    /**
     * Last group fetched for the default domain; written only in the main-handler completion of
     * retrieveGroup and read by getGroup, hasGroup and the expiry check.
     */
    private volatile Group cachedGroup;
    /**
     * Elapsed realtime in milliseconds of the last default-domain success, compared with
     * SystemClock.elapsedRealtime so wall-clock changes do not move the expiry.
     */
    private volatile long lastFetchTime = 0;
    /**
     * True while a default-domain request is in flight; later default-domain calls only queue
     * their callback until onCompleted or onError resets it.
     */
    private volatile boolean fetching = false;
    /**
     * Callbacks waiting for the in-flight default-domain request; all of them are drained together
     * with its result.
     */
    private final ArrayList<ResultCallback<OrgEntity>> pendingCallbacks = new ArrayList<>();
    /**
     * Last successful group per domain, consulted only when retrieveGroup is called with useCache
     * true.
     */
    private final ArrayMap<String, OrgEntity> groupCache = new ArrayMap<>(8);
    /**
     * Built from a non-empty org key; when present getGroup returns it instead of any fetched
     * group, and release cleans it up.
     */
    private OrgEntity defaultGroup;
    /**
     * Settings from the first successful fetchSettings; never cleared here, so every later call
     * reuses them.
     */
    private SsoOption cachedSettings;

    /**
     * The caller must call release later to drop the network listener and clean up the default
     * group.
     */
    GroupManager(ApiClient apiClient, String orgDomain, String orgKey) {
        this.client = apiClient;
        this.domain = orgDomain;
        if (TextUtils.isEmpty(orgKey)) {
            this.defaultGroup = null;
        } else {
            this.defaultGroup = new OrgEntity(apiClient, orgKey, true);
        }

        // Field initializers, including sessionListener declared below, run before this body, so
        // the listener is not null when it is registered.
        if (CoreSdk.getInstance().isReady()) {
            this.refreshGroup(null);
            this.fetchSettings(null);
        } else {
            CoreSdk.getInstance().addNetworkStateListener(sessionListener);
        }
    }

    /**
     * One-shot: on the first connected state it unregisters itself and runs the same initial
     * fetches as a ready SDK; disconnected states are ignored.
     */
    private final CoreSdk.NetworkStateListener sessionListener = new CoreSdk.NetworkStateListener() {
        @Override
        public void onNetworkStateChanged(boolean isConnected) {
            if (isConnected) {
                CoreSdk.getInstance().removeNetworkStateListener(sessionListener);
                refreshGroup(null);
                fetchSettings(null);
            }
        }
    };

    void release() {
        CoreSdk.getInstance().removeNetworkStateListener(sessionListener);
        if (defaultGroup != null) {
            defaultGroup.cleanup();
            defaultGroup = null;
        }
    }

    /**
     * Stale means a cached group exists and at least 86,400,000 ms (24 h) have passed. For
     * example, a group fetched at 5,000 ms expires once elapsedRealtime reaches 86,405,000. With
     * no cached group the result is false.
     */
    private boolean isCacheExpired() {
        return (cachedGroup != null) && (SystemClock.elapsedRealtime() - lastFetchTime >= 24 * 60 * 60 * 1000);
    }

    /**
     * With useCache, a cache hit answers at once and a miss falls through to the network without
     * the connectivity check. Without it, no network fails fast with code 3000. Only the default
     * domain shares one request; other domains send one request per call and report to their own
     * callback.
     */
    private void retrieveGroup(final String domain, boolean useCache, final ResultCallback<OrgEntity> callback) {
        // use cache first
        if (useCache) {
            // On the cache path with no callback there is nobody to answer, so nothing is fetched,
            // not even on a miss.
            if (callback == null) {
                return;
            }
            OrgEntity cached = groupCache.get(domain);
            if (cached != null) {
                Log.d(TAG, "retrieveGroup, network disconnected: use cache instead");
                callback.onCompleted(cached);
                return;
            }
        } else {
            if (NetworkNotifier.getInstance().getNetworkType() == ApiClient.NetworkType.NONE) {
                Log.d(TAG, "retrieveGroup, network disconnected: aborted");
                if (callback == null) {
                    return;
                }
                callback.onError(3000, "network disconnected");
                return;
            }
        }

        // if it is default domain,
        // to avoid too many requests if network unstable
        final boolean isDefault = domain.equals(this.domain);
        // The callback is queued before the fetching check, so a caller arriving mid-request still
        // gets that request's result.
        if (isDefault) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            if (fetching) {
                Log.d(TAG, "retrieveGroup, already requesting {}", pendingCallbacks.size());
                return;
            }
            fetching = true;
        }
        Log.d(TAG, "retrieveGroup, domain={}", domain);

        requestGroupFromNetwork(domain, new ResultCallback<Group>() {

            @Override
            public void onCompleted(Group group) {
                // Group is stored in the OrgEntity cache and passed to OrgEntity callbacks, so it
                // is a subtype of OrgEntity.
                groupCache.put(domain, group);

                if (isDefault) {
                    // The org's settings are read from this group: the permissions change with its
                    // tags and caps.
                    boolean changed = cachedGroup == null || !TextUtils.equals(cachedGroup.getGroupTags(), group.getGroupTags())
                            || !TextUtils.equals(cachedGroup.getGroupCaps(), group.getGroupCaps());
                    cachedGroup = group;
                    lastFetchTime = SystemClock.elapsedRealtime();
                    // The list is copied and cleared, and fetching reset, before any callback
                    // runs. A callback that calls retrieveGroup again therefore starts a fresh
                    // request and queues into an empty list rather than the one being iterated.
                    ArrayList<ResultCallback<OrgEntity>> callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    fetching = false;
                    for (ResultCallback<OrgEntity> pending : callbacks) {
                        pending.onCompleted(group);
                    }
                    // Permission listeners are told after the callbacks, and only on the first
                    // load or when tags or caps differ.
                    if (changed) {
                        CoreSdk.getInstance().getConversationPermissions().notifyChanged();
                    }
                } else {
                    callback.onCompleted(group);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (isDefault) {
                    // A failure changes no cache: cachedGroup and lastFetchTime keep their old
                    // values, and every queued caller gets the same error.
                    ArrayList<ResultCallback<OrgEntity>> callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    fetching = false;
                    for (ResultCallback<OrgEntity> pending : callbacks) {
                        pending.onError(errorCode, errorMsg);
                    }
                } else {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Runs the GET on the network executor and answers exactly once on the main handler, with
     * either the parsed group or error -1.
     */
    private void requestGroupFromNetwork(final String domain, final ResultCallback<Group> callback) {
        AppExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {
                URL groupUrl;
                HttpURLConnection urlConnection = null;
                Group resultGroup = null;
                try {
                    groupUrl = new URL(domain + "/group");
                    urlConnection = (HttpURLConnection) groupUrl.openConnection();
                    urlConnection.setUseCaches(false);
                    SSLSocketFactoryCompat.setSSLSocketFactory(urlConnection);

                    int status = urlConnection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // readLine drops line terminators; joining the lines without them still
                        // gives parseable JSON because JSON treats them only as whitespace.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();

                        // Expects {"object":{"group":{...}}}. A missing object or group leaves
                        // resultGroup null and ends as error -1, as do a non-200 status and any
                        // exception.
                        JSONObject jsonObject = new JSONObject(builder.toString());
                        JSONObject object = jsonObject.optJSONObject("object");
                        if (object != null) {
                            JSONObject group = object.optJSONObject("group");
                            if (group != null) {
                                resultGroup = new Group(client, domain, group);
                                Log.d(TAG, "retrieveGroup, data received.");
                            }
                        }
                    } else {
                        Log.d(TAG, "retrieveGroup failed, url={}, code={}", groupUrl, status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Disconnecting in finally releases the connection on success and on every
                    // exception path.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // Copied to a final local so the posted Runnable can capture it.
                final Group finalResult = resultGroup;
                AppExecutors.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult != null) {
                            callback.onCompleted(finalResult);
                        } else {
                            callback.onError(-1, "get group data failed");
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns without waiting for the network. An expired cache starts a background default-domain
     * refresh with no callback but still returns the stale group. With neither a default nor a
     * cached group, each call creates a new empty OrgEntity.
     */
    public OrgEntity getGroup() {
        if (defaultGroup != null) {
            return defaultGroup;
        }

        if (this.cachedGroup != null) {
            if (isCacheExpired()) {
                // refresh group
                retrieveGroup(domain, false, null);
            }
            return this.cachedGroup;
        }

        return new OrgEntity(client, "");
    }

    /**
     * Sends READ_ORG_BY_DOMAIN only to learn success or failure: the response data is not read and
     * success completes with null. An empty domain sends the request without a domain parameter.
     */
    @Deprecated
    public void getGroupObject2(String domain, final ResultCallback<Void> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domain);

        Request request = new Request("READ_ORG_BY_DOMAIN");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            request.addParam("domain", domain);
        }
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String retval) {
                Log.d(TAG, "getGroupObject(), response={}", response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Never returns null. Without cached settings it returns a new default SsoOption that is not
     * stored, so hasSettings stays false.
     */
    public SsoOption getSettings() {
        if (cachedSettings != null) {
            return cachedSettings;
        }
        return new SsoOption();
    }

    public boolean hasGroup() {
        return defaultGroup != null || cachedGroup != null;
    }

    public boolean hasSettings() {
        return cachedSettings != null;
    }

    /**
     * Forces the network path for the default domain: fails with 3000 when offline, otherwise
     * joins or starts the shared request.
     */
    public void loadGroup(ResultCallback<OrgEntity> callback) {
        retrieveGroup(domain, false, callback);
    }

    public void refreshGroup(ResultCallback<OrgEntity> callback) {
        // With no cached group, isCacheExpired is false, so a call with a callback takes the cache
        // path and goes to the network only on a miss; a call without one goes to the network.
        boolean useCache = !isCacheExpired() && (callback != null || cachedGroup != null);
        // With a fresh cached group and no callback, useCache is true and retrieveGroup returns at
        // once. Once the cache has expired, useCache is false and the network is used even when a
        // callback is given.
        retrieveGroup(domain, useCache, callback);
    }

    /**
     * Always tries the per-domain cache first and goes to the network on a miss; for the default
     * domain this joins the shared request.
     */
    public void getGroupByDomain(String domain, ResultCallback<OrgEntity> callback) {
        retrieveGroup(domain, true, callback);
    }

    /**
     * Fetches the group settings, using the cached ones if present.
     */
    public void fetchSettings(final ResultCallback<SsoOption> callback) {
        // Only a success is cached, so the call after an error fetches again; each call made
        // before the first result arrives starts its own fetch.
        if (cachedSettings != null) {
            if (callback != null) {
                callback.onCompleted(cachedSettings);
            }
            return;
        }

        UserInteractor.getInstance().fetchSsoOption(new ResultCallback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption result) {
                cachedSettings = result;
                if (callback != null) {
                    callback.onCompleted(cachedSettings);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Email and phone are sent only when non-empty, while both off flags are always sent. The org
     * id comes from the current session, and success completes with null.
     */
    public void updateUserEmailOrPhoneNum(User2 user, String email, boolean isEmailOff, String phoneNum, boolean isPhoneOff, ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_MEMBER_EMAIL_PHONE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrgId(SessionManager.getSession().getOrgId());
        request.addParam("user_id", user.getUserId());
        if (!TextUtils.isEmpty(email)) {
            request.addParam("email", email);
        }
        request.addParam("email_off", isEmailOff);
        if (!TextUtils.isEmpty(phoneNum)) {
            request.addParam("phone_number", phoneNum);
        }
        request.addParam("sms_off", isPhoneOff);
        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String retval) {
                Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
