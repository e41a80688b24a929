package com.belrazo.sdk2.chat.impl;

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
}
