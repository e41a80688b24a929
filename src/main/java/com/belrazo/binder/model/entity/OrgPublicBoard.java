package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.UUID;

/**
 * Org public board entity
 */
public class OrgPublicBoard extends UserBinder {

    public OrgPublicBoard(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Copies only objectId and id. Other state on the given UserBinder is not carried over.
     */
    public static OrgPublicBoard fromBinder(UserBinder userBinder) {
        return new OrgPublicBoard(userBinder.getObjectId(), userBinder.getId());
    }

    /**
     * Update the accessed time of this board with zero
     *
     * @param callback used as call back
     */
    @Override
    public void clearUnreadBadge(final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ORG_PUBLIC_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        // Sent to the user object with this board's id as the item, setting accessed_time to 0.
        req.setObjectId(client.getUserId());
        req.setItemId(getId());
        req.addParam("accessed_time", 0L);
        client.sendRequest(req, new com.belrazo.isdk.ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                // A null callback is allowed. The outcome is then dropped on both success and
                // error.
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
     * Check the board is owner or not.
     *
     * @return {@code true} if is_board_owner is true. otherwise {@code false} .
     */
    @Override
    public boolean isOwner() {
        // Reads is_board_owner instead of whatever the UserBinder version uses.
        return getBooleanProperty("is_board_owner");
    }

    /**
     * Indicate this object is org public board or not.
     *
     * @return always return true
     */
    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }
}
