/*
 * Fetches the sr_channels list of a given object through the session's API client and returns it
 * as BinderItem entries. retrieveChannels checks the id and sends a RETRIEVE_LIST request, and
 * handleChannelsResponse builds one item per entry carrying the entry's id and the current
 * session's org id.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SrChannelInteractor {

    public static final String TAG = "SrChannelInteractor";
    private ApiClient sdk;

    public SrChannelInteractor() {
        sdk = SessionManager.getApiClient();
    }

    public void release() {

    }

    private void handleChannelsResponse(com.belrazo.isdk.protocol.Response response, ResultCallback<List<BinderItem>> callback) {
        // A null response is only logged; the callback is not called.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderItem> channels = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> dataList = data.getList("sr_channels");
                // A missing or empty list still completes, with an empty list.
                if (dataList != null && !dataList.isEmpty()) {
                    for (ResponseData entry : dataList) {
                        String id = entry.getString("id");
                        BinderItem srBinder = new BinderItem();
                        // Every channel gets the org of the session current when the response
                        // arrives, so a session must exist at that point.
                        srBinder.setOrgId(SessionManager.getCurrentSession().getOrgId());
                        srBinder.setId(id);
                        channels.add(srBinder);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(channels);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    public void retrieveChannels(String srAgentObjectId, final ResultCallback<List<BinderItem>> callback) {
        // An empty id fails at once with error 400 and sends no request.
        if (TextUtils.isEmpty(srAgentObjectId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(srAgentObjectId);
        // Asks the server for the object's sr_channels property.
        req.addParam("property", "sr_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);

        sdk.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
                handleChannelsResponse(response, callback);
            }
        });
    }
}
