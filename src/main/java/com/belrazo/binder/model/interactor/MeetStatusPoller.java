/*
 * Polls the meet status for an account, plus an optional meet key set by bind, by sending a
 * QUERY_MEET_STATUS_BY_ACCOUNT request. After every reply it schedules the next request two
 * seconds later on the main thread. Each recognized status goes to the bound listener, and the
 * first non-empty board id seen is kept. unsubscribe or cleanup stops the loop for good by
 * discarding the handler.
 */
package com.belrazo.binder.model.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class MeetStatusPoller implements MeetStatusInteractor {

    private static final String TAG = "MeetStatusPoller";

    private ApiClient sdk;

    /**
     * Replaced only while still empty, so the first non-empty board id from a reply sticks.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);

    private final String accountId;

    // Re-queries the meet status each time message 100 arrives
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                subscribe();
            }
        }
    };

    private String meetKey;

    private MeetStatusListener listener;

    public MeetStatusPoller(String accountId) {
        this.accountId = accountId;
        this.sdk = SessionManager.getApiClient();
    }

    @Override
    public void subscribe() {
        // bind should run before the first call so meetKey and listener are in place; an empty
        // account id or meet key is left out of the request.
        Request request = new Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            request.addParam("meet_key", meetKey);
        }

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String errorMessage) {
                if (response.isSuccess()) {
                    ResponseData data = response.getContent();
                    if (data != null) {

                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(data.getStringValue("board_id"));
                        }

                        String status = data.getStringValue("meet_status");
                        Log.d(TAG, "subscribe: status={}", status);
                        // Only these four status strings reach the listener; any other value,
                        // including a null one, is logged and otherwise ignored.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserNotJoined();
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (listener != null) {
                                listener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserDeclined();
                            }
                        }
                    }
                }

                // The next poll is queued whether or not the reply succeeded, so the 2000 ms gap
                // runs from each reply, not each send; once unsubscribe has nulled the handler,
                // nothing more is queued.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (handler != null) {
            // A null token removes every pending message and callback, including a queued poll.
            // Nulling the field means a reply still in flight cannot restart the loop, and a later
            // subscribe runs only once.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void bind(String meetKey, MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
