/*
 * Reads a team's name, id, member count and type from inherited properties, and fetches its
 * members through the inherited client. getMembers builds a RETRIEVE_LIST request for the
 * group_users property, addressed by the team id. It sends the request with a callback that turns
 * each returned user into an OrgMember2 carrying that user's id and the team id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Team entity.
 */
public class Team extends EntityBase {

    private static final String TAG = "Team";

    public Team() {
        super();
    }

    public Team(String id, String teamId) {
        super(id, teamId);
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public String getTeamId() {
        // The team id is the "id" property, and it serves as the object id of both the members
        // request and each member built from the response.
        return super.getStringProperty("id");
    }

    public int getMembersCount() {
        // The count is read as a long and cast to int, so values beyond int range wrap.
        return (int) super.getLongProperty("members_count");
    }

    public int getType() {
        return super.getIntProperty("type");
    }

    /**
     * Fetch team members. The returned list is filled when the response arrives.
     */
    public List<OrgMember2> getMembers() {
        // Final so the callback can add to it; the method returns this same list object whether or
        // not anything was added.
        final List<OrgMember2> res = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(getTeamId());
        request.addParam("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", request);
        client.sendSyncRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                // For any status other than SUCCESS the list stays empty and errorMsg is not used.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    List<ResponseData> groupUsers = response.getData().getDataList("group_users");
                    // A response without a group_users list also leaves the list empty.
                    if (groupUsers != null) {
                        for (ResponseData user : groupUsers) {
                            String userId = user.getString("id");
                            EntityBase orgMember2 = new OrgMember2();
                            orgMember2.setId(userId);
                            orgMember2.setObjectId(getTeamId());
                            res.add((OrgMember2) orgMember2);
                        }
                    }
                }
            }
        });

        return res;
    }

}
