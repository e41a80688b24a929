/*
 * Models a tag entity whose values are read from its stored properties: SVG content, a numeric
 * type and a creator id. getRef builds a SignatureElement with the same id and objectId, without
 * contacting the server. getResourcePath asks the server for a named resource's path and hands the
 * answer to a callback asynchronously. getCreator keeps one cached User2 that is replaced whenever
 * the stored creator id changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SvgTag extends EntityBase {

    /**
     * Cached result of getCreator; not read or written anywhere else.
     */
    private User2 creator;

    /**
     * Builds a new element on every call, so identity comparisons between two results will not
     * match.
     */
    public SignatureElement getRef() {
        SignatureElement element = new SignatureElement();
        element.setId(getId());
        element.setObjectId(getObjectId());
        return element;
    }

    public void getResourcePath(String resourceName, final ResultCallback<String> callback) {
        // When StringUtils.isEmpty(resourceName) holds, returns without sending a request or calling the
        // callback.
        if (StringUtils.isEmpty(resourceName)) {
            return;
        }
        // The item id is this tag's id and the target is its objectId, with the resource name as
        // the only parameter.
        Request req = new Request("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.id);
        req.setTargetId(objectId);
        req.addParam("resource_name", resourceName);
        client.sendRequest(req, new com.belrazo.isdk.ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    // Stays null when the response has no data or no properties child, so a
                    // success can still deliver null to onCompleted.
                    String path = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        ResponseData dataProperties = data.getChild("properties");
                        if (dataProperties != null) {
                            path = dataProperties.getString("resource_path");
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(path);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Gets the creator of this svg tag
     */
    public User2 getCreator() {
        String id = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(id)) {
            // The cached creator is reused only while its id passes StringUtils.equals. It becomes null when
            // StringUtils.isEmpty(id) holds.
            if (creator == null || !StringUtils.equals(creator.getId(), id)) {
                creator = new User2(objectId, id);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * get svg tag content data
     */
    public String getSvgTag() {
       return super.getStringProperty("svg_tag");
    }

    /**
     * get type for this svg tag
     */
    public int getSvgTagType() {
        // The stored long is cast to int, so values outside the int range wrap.
        return (int) (super.getLongProperty("svg_tag_type"));
    }
}
