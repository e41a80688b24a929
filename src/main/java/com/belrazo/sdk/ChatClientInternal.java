package com.belrazo.sdk;

import android.app.Application;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

/**
 * The link between this device and a signed-in user: whether one is linked, and unlinking it
 * (LOGOUT on the server, or only on this device).
 */
public class ChatClientInternal {
    private static final String TAG = "ChatClientInternal";
    /**
     * Nothing to set up before the core SDK starts: the link state lives in the client.
     */
    public static void initialize(Application app) {
        Log.i(TAG, "initialize: app={}", app);
    }

    /**
     * A user is linked while the client knows one, online or not (before the client has reported
     * a user state, nobody is); a guest of a meet link (an anonymous session) is no link.
     */
    public static boolean isLinked() {
        ApiClient.UserState state = SessionManager.getInstance().getUserState();
        return (state == ApiClient.UserState.ONLINE || state == ApiClient.UserState.OFFLINE)
                && !SessionManager.getInstance().isAnonymous();
    }

    /**
     * Logs the user out on the server; the callback gets SDK error codes.
     */
    public static void unlink(ApiCallback<Void> callback) {
        logout(false, callback);
    }

    /**
     * Drops the signed-in user on this device only, leaving the server session alone.
     */
    public static void localUnlink(ApiCallback<Void> callback) {
        logout(true, callback);
    }

    private static void logout(boolean local, final ApiCallback<Void> callback) {
        Log.i(TAG, "logout: local={}", local);
        SessionManager.getInstance().logout(local, new ResultCallback<OrgEntity>() {
            @Override
            public void onCompleted(OrgEntity org) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(ErrorCodeUtils.convertToSDKErrorCode(errorCode), message);
                }
            }
        });
    }
}
