/*
 * Posts one user activity record to the server per call as a POST_USER_ACTIVITY request on the
 * signed-in user's object. Board and account ids are added only when non-empty, and the callback
 * reports success or the server's error.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.util.Log;

import java.util.UUID;

public class UserActivityInteractorImpl implements ActivityLogInteractor {
    private static final String TAG = "UserActivityInteractorImpl";

    private ApiClient sdk;

    public UserActivityInteractorImpl() {
        sdk = SessionManager.getApiClient();
    }

    @Override
    public void postActivityLog(String userId, String actionGroupId, String actionTypeId, String ipAddress, String binderId, String myMessage, final ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("POST_USER_ACTIVITY");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserObjectId());
        req.addParam("action_group_id", actionGroupId);
        req.addParam("action_type_id", actionTypeId);
        // The platform value is always Android.
        req.addParam("platform", "Android");
        req.addParam("client_ip", ipAddress);

        // Empty board and account ids are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(binderId)) {
            req.addParam("board_id", binderId);
        }

        if (!TextUtils.isEmpty(userId)) {
            req.addParam("account_id", userId);
        }

        req.addParam("detail", myMessage);

        Log.i(TAG, "subscribe: req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // The callback must not be null, because both outcomes call it directly.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void cleanup() {

    }
}
