/*
 * Lists and joins the roster of one meet binder through the base class's request helpers.
 * subscribeRoomUsers keeps one roster subscription alive, its id held in requestId, and cleanup
 * ends it. createRoomUser sends one CREATE_ROSTER request per call.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * The users in the room of a meet binder (its roster): subscribeRoomUsers hands over who is there,
 * createRoomUser adds the current user to the room.
 */
public class RoomUserInteractor extends RequestInteractor {

    private final Board meet;
    /**
     * Id of the live roster subscription; null before the first subscribe and after cleanup.
     */
    private String requestId;

    public RoomUserInteractor(Board meet) {
        this.meet = meet;
    }

    public void subscribeRoomUsers(final ResultCallback<List<RosterParticipant>> callback) {
        if (missing(meet == null ? null : meet.getObjectId(), "meet", callback)) {
            return;
        }
        // Ends any earlier subscription first, so a repeated call leaves only one listener
        // registered.
        unsubscribe(requestId);
        requestId = subscribe(listRequest(meet.getObjectId(), null, "rosters"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String id) {
                complete(response, callback, new Parser<List<RosterParticipant>>() {
                    @Override
                    public List<RosterParticipant> parse(ResponseData data) {
                        List<RosterParticipant> rosters = new ArrayList<>();
                        // rows yields an empty list when the data or its "rosters" list is absent,
                        // so success delivers an empty list, never null.
                        for (ResponseData row : rows(data, "rosters")) {
                            rosters.add(new RosterParticipant(client, meet.getObjectId(), row.getString("id")));
                        }
                        return rosters;
                    }
                });
            }

            // Pushed roster changes are ignored, so the callback hears only the first full list.
            @Override
            public void onResponse(Response response, String id) {
            }
        });
    }

    /**
     * Adds the current user to the room, under the name when given.
     */
    public void createRoomUser(String name, ResultCallback<Void> callback) {
        if (missing(meet == null ? null : meet.getObjectId(), "meet", callback)) {
            return;
        }
        Request req = newRequest("CREATE_ROSTER", meet.getObjectId(), null);
        req.addDataItem("user_id", client.getUserId());
        // A null name leaves the request with user_id only.
        if (name != null) {
            req.addDataItem("name", name);
        }
        send(req, callback);
    }

    public void cleanup() {
        // Clearing the id makes a second cleanup call a no-op.
        unsubscribe(requestId);
        requestId = null;
    }
}
