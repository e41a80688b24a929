package com.belrazo.binder.common;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

/**
 * Answer of a property fetch (RETRIEVE_PROPERTY and the like): a successful answer hands the value
 * the response holds under the key to the listener's onStringChanged.
 */
public class UploadCallback implements ApiClient.ResponseCallback {
    private final String key;
    private final EntityBase.EntityListener listener;

    public UploadCallback(String key, EntityBase.EntityListener listener) {
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void onResponse(Response response, String requestId) {
        if (listener == null || !response.isSuccess()) {
            return;
        }
        ResponseData data = response.getData();
        if (data != null && data.has(key)) {
            listener.onStringChanged(key, data.getString(key));
        }
    }
}
