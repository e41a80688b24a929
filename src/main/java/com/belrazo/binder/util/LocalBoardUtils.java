/*
 * Sends local-board requests (create for a peer user, create for a routing channel, delete and
 * sync) through the session's API client, each with a fresh random request id. Create and sync
 * share sendCreateRequest. On success it passes the response's board_id to callback.onCompleted,
 * or null when the response has no data. On failure it passes the error code and message to
 * onError. Delete reports success with null. A null callback silently drops the result.
 */
package com.belrazo.binder.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.RelationStore;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

public class LocalBoardUtils {

    public static void createLocalBoard2(final User2 peerUser, final ResultCallback<String> callback) {
        // A null peer only logs a warning and returns. The callback is never called, so a caller
        // waiting on it gets no answer.
        if (peerUser == null) {
            Log.w("LocalBoardUtils", "createLocalBoard: no peer user!");
            return;
        }

        final Request request = new Request("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());

        request.setParam("peer_user_id", peerUser.getUserId());

        RelationStore relationStore = CoreSdk.getInstance().getRelationStore();
        // The peer counts as a relation if the relation store contains it or the object is itself
        // a UserRelation. Otherwise the board is requested as a conversation. Exactly one of the
        // two flags is sent.
        if ((relationStore != null && relationStore.contains(peerUser)) || peerUser instanceof UserRelation) {
            request.setParam("is_relation", true);
        } else {
            request.setParam("is_conversation", true);
        }

        request.setParam("invite_directly", false);
        request.setParam("email_off", true);
        request.addOption("supress_invite_feed");

        Log.d("LocalBoardUtils", "createLocalBoard(), request={}", request);
        sendCreateRequest(request, callback);
    }

    /**
     * Sends is_acd together with the channel name and id in place of the relation/conversation
     * flags used by peer boards. None of the arguments is checked here.
     */
    public static void createAcdBoard(final ResultCallback<String> callback, String channelName, long channelId) {
        final Request request = new Request("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setParam("is_acd", true);
        request.setParam("name", channelName);
        request.setParam("routing_channel", channelId);

        Log.d("LocalBoardUtils", "createACDBoard(), request={}", request);
        sendCreateRequest(request, callback);
    }

    /**
     * Used for both create and sync requests, because each reports a board id string on success.
     */
    private static void sendCreateRequest(final Request request, final ResultCallback<String> callback) {
        SessionManager.getApiClient().sendRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String callToken) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null)
                        callback.onCompleted(boardId);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    public static void deleteLocalBoard2(String boardId, final ResultCallback<Void> callback) {
        // A null or empty id throws synchronously, before any request is built, and the callback
        // is not called.
        if (TextUtils.isEmpty(boardId)) throw new IllegalArgumentException("No board id!");

        final Request request = new Request("DELETE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setParam("board_id", boardId);

        Log.d("LocalBoardUtils", "deleteLocalBoard(), request={}", request);
        SessionManager.getApiClient().sendRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String callToken) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    public static void syncLocalBoard2(String boardId, final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(boardId)) throw new IllegalArgumentException("No board id!");

        final Request request = new Request("SYNC_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        // Unlike delete, sync names the board through the request's object id rather than a
        // board_id param. The board id passed to the callback still comes from the response data.
        request.setObjectId(boardId);

        Log.d("LocalBoardUtils", "syncLocalBoard(), request={}", request);
        sendCreateRequest(request, callback);
    }

}
