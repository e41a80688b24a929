/*
 * Fetches the boards shared with one user through a single RETRIEVE_SHARED_BOARDS request on an
 * ApiClient. initialize must run first, since the client and the User2 whose user id is queried
 * are set only there. The request's objectId is the client's own user id. On success each returned
 * board becomes a UserBinder carrying only its id and that owner id; on failure the error code and
 * message go to the callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SharedBoardInteractorImpl implements SharedBoardInteractor {
    private static final String TAG = "SharedBoardInteractorImpl";

    private ApiClient sdkClient;

    /**
     * Set only by initialize; its getUserId is sent as user_id.
     */
    protected User2 binder;

    public SharedBoardInteractorImpl() {
    }

    @Override
    public void initialize(ApiClient sdkClient, User2 Binder) {
        this.sdkClient = sdkClient;
        this.binder = Binder;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void fetchSharedBinders2(final ResultCallback<List<UserBinder>> callback) {
        Request request = new Request("RETRIEVE_SHARED_BOARDS");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setObjectId(sdkClient.getUserId());
        request.addDataItem("user_id", this.binder.getUserId());

        Log.d(TAG, "fetchSharedBinders(), request={}", request);

        sdkClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.d(TAG, "fetchSharedBinders(), response={}", response);
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<UserBinder> boards = new ArrayList<UserBinder>();
                    // A success whose data has no boards list completes with an empty list.
                    List<ResponseData> boardsData = data.getDataList("boards");
                    UserBinder board = null;
                    if (boardsData != null) {
                        for (ResponseData d: boardsData) {
                            String id = d.getString("id");
                            board = new UserBinder();
                            board.setId(id);
                            board.setObjectId(sdkClient.getUserId());
                            boards.add(board);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(boards);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
