/*
 * Subscribes through the ApiClient to join-status events for one meeting key and turns each pushed
 * event name into a call on the bound listener. bind must come before subscribe, because the
 * request reads meetKey when it is built. unsubscribe sends a matching unsubscribe request that
 * reuses the subscription's request id, then drops the local listener; cleanup does exactly this.
 */
package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String TAG = MeetStatusInteractorImpl.class.getSimpleName();

    private ApiClient sdkClient;
    private String meetKey;
    private MeetStatusListener listener;
    /**
     * Request id of the current subscription; also sent as the request id of the unsubscribe
     * request, and null when none is active.
     */
    private String subscribeRequestId;

    public MeetStatusInteractorImpl() {
        sdkClient = SessionManager.getApiClient();
    }

    @Override
    public void bind(String meetKey, MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }

    @Override
    public void unsubscribe() {
        // Does nothing when no subscription is recorded; the unsubscribe request is sent with no
        // callback, so its response is not read.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            Request request = new Request("UNSUBSCRIBE_MEET_JOIN_STATUS");
            request.setRequestId(subscribeRequestId);
            request.putParam("meet_key", meetKey);

            sdkClient.sendRequest(request, null);
            sdkClient.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    @Override
    public void subscribe() {
        Request request = new Request("SUBSCRIBE_MEET_JOIN_STATUS");
        subscribeRequestId = UUID.randomUUID().toString();
        request.setRequestId(subscribeRequestId);
        request.putParam("meet_key", meetKey);

        Log.i(TAG, "subscribe: req={}", request);

        // The first response to the subscribe request is ignored; only pushed updates are acted
        // on.
        sdkClient.registerSubscribeListener(subscribeRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String requestId) {
            }

            public void onExecute(Response response, String requestId) {
                onSubscribeResponse(response, requestId);
            }

            @Override
            public void onSubscribeUpdate(Response response, String requestId) {
                // Non-success pushes are ignored; events are handled in list order, so
                // [MEET_STATUS_USER_DID_JOINED, MEET_ENDED] gives onUserJoined then onMeetEnded,
                // and any other name is only logged.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> events = data.getList("event");
                        if (events != null) {
                            for (ResponseData event : events) {
                                String name = event.getString("name");
                                Log.d(TAG, "subscribe: eventName={}", name);

                                if ("MEET_STATUS_USER_NOT_JOINED".equals(name)) {
                                    // The listener field is read for each event, so events
                                    // arriving with no listener bound are skipped.
                                    if (listener != null) {
                                        listener.onUserNotJoined();
                                    }
                                } else if ("MEET_ENDED".equals(name)) {
                                    if (listener != null) {
                                        listener.onMeetEnded();
                                    }
                                }  else if ("MEET_STATUS_USER_DID_DECLINED".equals(name)) {
                                    if (listener != null) {
                                        listener.onUserDeclined();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(name)) {
                                    if (listener != null) {
                                        listener.onUserJoined();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            public void onResponse(Response response, String requestId) {
                onSubscribeUpdate(response, requestId);
            }
        });

        sdkClient.sendSubscribeRequest(request);
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
