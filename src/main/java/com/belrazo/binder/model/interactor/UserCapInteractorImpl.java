/*
 * Holds capability values as longs in two maps in one shared instance: the user's own caps, filled
 * by sync, and the session owner's caps, filled by checkCaps. checkCaps either fetches the owner's
 * caps for a session key or copies the user's caps already held. getCap picks a map by type and
 * falls back to a default for a missing name. Boolean caps are stored as 1 or 0, and the ApiClient
 * is re-read from SessionManager before each request.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserCapInteractorImpl implements UserCapInteractor {
    private static final String TAG = UserCapInteractorImpl.class.getSimpleName();

    /**
     * Filled only by sync; empty until its first successful response.
     */
    private Map<String, Long> userCaps = new HashMap<>();
    /**
     * Replaced by a copy of userCaps when keepPrevious is true, otherwise written in place by
     * parseCaps.
     */
    private Map<String, Long> sessionOwnerCaps = new HashMap<>();
    private ApiClient sdkClient;

    /**
     * The ApiClient is read here and again before each request, so a client made anew (a domain
     * switch re-initializes the SDK) is the one asked.
     */
    private UserCapInteractorImpl() {
        sdkClient = SessionManager.getApiClient();
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates the single instance once.
     */
    private static class InstanceHolder {
        public static final UserCapInteractor instance = new UserCapInteractorImpl();
    }

    public static UserCapInteractor getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void sync(ResultCallback<Void> callback) {
        sdkClient = SessionManager.getApiClient();
        Request request = new Request("GET_USER_CAP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(sdkClient.getUserId());

        Log.i(TAG, "fetchUserCap(), req={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                parseCaps(response, userCaps, callback);
            }
        });
    }

    @Override
    public void loadCapabilities(String sessionKey, ResultCallback<Void> callback) {
        // Always fetches from the server, since keepPrevious is false.
        checkCaps(sessionKey, false, callback);
    }

    @Override
    public void checkCaps(String sessionKey, boolean keepPrevious, ResultCallback<Void> callback) {
        // An empty key returns without calling the callback, even when keepPrevious is true.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }

        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", keepPrevious);

        if (keepPrevious) {
            // This copies the user's caps into a separate map, so a later parseCaps into
            // sessionOwnerCaps leaves userCaps as they are.
            sessionOwnerCaps = new HashMap<>(userCaps);
            // With keepPrevious the callback completes at once, before this method returns, and no
            // request is sent.
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            sdkClient = SessionManager.getApiClient();
            Request request = new Request("GET_MEET_OWNER_USER_CAP");
            request.setRequestId(UUID.randomUUID().toString());
            request.setUserId(sdkClient.getUserId());
            request.putParam("session_key", sessionKey);

            Log.i(TAG, "fetchSessionOwnerCap(), req={}", request);

            sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    // The field is read when the response arrives, so if a keepPrevious call
                    // replaced the map in the meantime, the fetched caps are written into that
                    // copy.
                    parseCaps(response, sessionOwnerCaps, callback);
                }
            });
        }
    }

    @Override
    public long getCap(int type, String capName, long defVal) {
        // type 1 reads the current user's caps, anything else the session owner's
        Map<String, Long> map = (type == 1 ? userCaps : sessionOwnerCaps);
        Long value = map.get(capName);
        return value == null ? defVal : value;
    }

    /**
     * On success with a "user_cap" object it puts 18 keys into caps, overwriting earlier values.
     * onCompleted is still called when data or user_cap is absent, leaving the map unchanged, and
     * onError is called on a non-success status.
     */
    protected void parseCaps(Response response, Map<String, Long> caps, ResultCallback<Void> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                final ResponseData capData = data.getObject("user_cap");
                if (capData != null) {
                    caps.put("board_history_max", capData.getLong("board_history_max"));
                    // Booleans become 1L or 0L, so a true allow_meet_voip makes getCap return 1
                    // for that name.
                    caps.put("allow_meet_voip", capData.getBoolean("allow_meet_voip") ? 1L : 0L);
                    caps.put("allow_meet_telephony", capData.getBoolean("allow_meet_telephony") ? 1L : 0L);
                    caps.put("team_members_max", capData.getLong("team_members_max"));
                    caps.put("user_boards_max", capData.getLong("user_boards_max"));
                    caps.put("board_users_max", capData.getLong("board_users_max"));
                    caps.put("board_pages_max", capData.getLong("board_pages_max"));
                    caps.put("session_users_max", capData.getLong("session_users_max"));
                    caps.put("user_cloud_max", capData.getLong("user_cloud_max"));
                    caps.put("monthly_upload_max", capData.getLong("monthly_upload_max"));
                    caps.put("monthly_upload_current", capData.getLong("monthly_upload_current"));
                    caps.put("monthly_upload_time_left", capData.getLong("monthly_upload_time_left"));
                    caps.put("client_max_body_size", capData.getLong("client_max_body_size"));
                    caps.put("meet_duration_max", capData.getLong("meet_duration_max"));
                    caps.put("allow_meet_recording", capData.getBoolean("allow_meet_recording") ? 1L : 0L);
                    caps.put("user_agent_max", capData.getLong("user_agent_max"));
                    caps.put("require_domain_suffix", capData.getBoolean("require_domain_suffix") ? 1L : 0L);
                    caps.put("group_boards_max", capData.getLong("group_boards_max"));
                }
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
