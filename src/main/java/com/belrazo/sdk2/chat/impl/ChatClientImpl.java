package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.UUID;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

/**
 * The client's calls into the phone system (UC calls). No phone system is connected to this
 * product's server, so joining such a call fails.
 */
public class ChatClientImpl {
    private static final ChatClientImpl INSTANCE = new ChatClientImpl();

    public static ChatClientImpl getInstance() {
        return INSTANCE;
    }

    public void joinCall(Call call, ApiCallback<CallSession> callback) {
        Log.w("ChatClientImpl", "joinCall: no phone system, call={}", call);
        if (callback != null) {
            callback.onError(404, "phone system calls are not available");
        }
    }

    /**
     * Adds an org user (known by user id, e.g. a call peer found by phone number) to the contacts:
     * a relation with the user's e-mail / phone number; the callback gets the user.
     */
    public void addContactWithUserId(String userId, final ApiCallback<User> callback) {
        final User2 user = new User2(userId, "");
        Request request = new Request("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(SessionManager.getApiClient().getUserId());
        request.addDataItem("first_name", user.getFirstName());
        request.addDataItem("last_name", user.getLastName());
        request.addDataItem("email", user.getEmail());
        request.addDataItem("phone_number", user.getPhoneNumber());
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(new UserImpl(user));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
