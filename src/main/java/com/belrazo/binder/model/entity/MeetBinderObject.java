/*
 * Extends Board with meeting data: the topic, a cached meet key and a flag set by callers.
 * isUCMeet lists the board's tags through a RETRIEVE_LIST request on the "tags" property. It
 * reports true when a tag named "API_MXCallFlag" has the value "true".
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MeetBinderObject extends Board {
    /**
     * A null or empty value means the key has not been read yet.
     */
    private AtomicReference<String> meetKey = new AtomicReference<>(null);

    private boolean flag;

    public MeetBinderObject(String objectId) {
        super(objectId);
    }

    public boolean isUCMeet() {
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getObjectId());
        req.addParam("property", "tags");
        // The anonymous callback can capture only effectively final locals, so the result goes
        // through this holder.
        final AtomicBoolean bRet = new AtomicBoolean(false);
        client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> tagsJson = data.getDataList("tags");
                        if (tagsJson != null) {
                            for (ResponseData tagJson : tagsJson) {
                                // Each tag is wrapped by its id; its name and value come from
                                // Tag's getters.
                                Tag tag = new Tag();
                                tag.setId(tagJson.getString("id"));
                                tag.setObjectId(getObjectId());

                                if ("API_MXCallFlag".equals(tag.getName())
                                        &&
                                        Boolean.TRUE.toString().equals(tag.getValue())) {
                                    bRet.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Stays false unless the callback found the tag, including when the request fails.
        return bRet.get();
    }

    public String getTopic() {
        String topic = getStringProperty("topic");
        return topic;
    }

    // Reads the meet key once and caches it.
    public String getMeetKey() {
        // The key stays re-readable while the value is null or empty, so an empty meet key is
        // fetched again on each call.
        if (TextUtils.isEmpty(meetKey.get())) {
            meetKey.set(getStringProperty("meet_key"));
        }
        return meetKey.get();
    }

    public String getSessionKey() {
        return getMeetKey();
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
