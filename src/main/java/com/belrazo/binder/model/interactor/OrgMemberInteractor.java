/*
 * Looks up and lists organisation members through the ApiClient, turning each reply into OrgUser
 * values that are handed to a ResultCallback. Each lookup builds a Request and stores a fresh
 * random UUID in requestId before sending it, so cleanup can cancel the most recent request
 * through cancelPendingRequest; earlier requests are not tracked. The phone and email lookups send
 * SEARCH_ORG_MEMBER for the session's org ID and keep only the first group user returned. list
 * sends the same request with paging and passes the whole response to parseGroupMembers. fetchById
 * instead sends QUERY_QR_TOKEN and builds the member from group_id and group_user_id.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SortableItem;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class OrgMemberInteractor implements ItemInteractor {
    private static final String TAG = "OrgMemberInteractor";

    /**
     * ID of the last request sent. Each lookup overwrites it, and only cancelPendingRequest clears
     * it; it is not reset when a response arrives.
     */
    private String requestId;
    /**
     * Read once from SessionManager when the instance is created, and reused by every later
     * request and cancel.
     */
    private ApiClient client = SessionManager.getApiClient();

    public OrgMemberInteractor() {
        new HashMap<>();
        new HashMap<>();
    }

    /**
     * On SUCCESS, turns each group_users entry into an OrgUser stamped with the session's org ID,
     * and skips any whose isExcluded() is true once org ID and id are set. A success with no data
     * or no group_users delivers an empty list, not null. Any other status forwards the error code
     * and message. With a null callback both paths do nothing.
     */
    private void parseGroupMembers(Response response,
                                   final ResultCallback<List<OrgUser>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<OrgUser> members = new ArrayList<>();
            ResponseData data = response.getData();
            if (null != data) {
                List<ResponseData> items = data.getDataList("group_users");
                if (null != items) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        OrgUser groupMember = new OrgUser();
                        groupMember.setObjectId(SessionManager.getInstance().getOrgId());
                        groupMember.setId(id);
                        if (groupMember.isExcluded()) {
                            continue;
                        }
                        members.add(groupMember);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(members);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Cancels only the request whose ID is held in requestId. Clearing the ID afterwards stops a
     * second call from cancelling it again.
     */
    private void cancelPendingRequest() {
        // if pending, then just cancel it.
        if (!StringUtils.isEmpty(requestId)) {
            client.cancelRequest(requestId);
            requestId = null;
        }
    }

    @Override
    public void cleanup() {
        cancelPendingRequest();
    }

    /**
     * Sends QUERY_QR_TOKEN with id as the token. Unlike the other lookups, it tests
     * response.isSuccess() rather than the SUCCESS status, and it calls callback without a null
     * check, so callback must not be null.
     */
    @Override
    public void fetchById(String id, final ResultCallback<OrgUser> callback) {
        Request request = new Request("QUERY_QR_TOKEN");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.addDataItem("token", id);

        Log.d(TAG, "retrieveGroupMember(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                // A successful reply that carries no data is reported as error -1, not as an empty
                // result.
                if (data == null) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                    callback.onError(-1, "no group member found");
                    return;
                }

                String group_id = data.getString("group_id");
                String group_user_id = data.getString("group_user_id");
                // A missing ID is not an error: onCompleted(null) means no member matched. For
                // example, group_id "g1" with an empty group_user_id completes with null.
                if (TextUtils.isEmpty(group_id) || TextUtils.isEmpty(group_user_id)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                    callback.onCompleted(null);
                    return;
                }
                // Built with the two-ID constructor from the reply, unlike the search paths, which
                // take the org ID from the session.
                OrgUser groupMember = new OrgUser(group_id, group_user_id);
                callback.onCompleted(groupMember);
            }
        });
    }

    @Override
    public void fetchByKey(String phoneNumber, final ResultCallback<OrgUser> callback) {
        // A null or empty phoneNumber throws before requestId is touched or anything is sent.
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(SessionManager.getInstance().getOrgId());
        // Requests up to 200 matches from offset 0, although only the first match is used below.
        request.addDataItem("start", 0);
        request.addDataItem("limit", 200);
        request.addDataItem("phone_number", phoneNumber);

        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    OrgUser groupMember = null;
                    ResponseData data = response.getData();
                    if (null != data) {
                        List<ResponseData> items = data.getDataList("group_users");
                        // Only the first group user is read. An empty list, missing data or a null
                        // first entry leaves groupMember null, which is still delivered through
                        // onCompleted rather than onError.
                        if (null != items && items.size() > 0) {
                            ResponseData item = items.get(0);
                            if (null != item) {
                                String id = item.getString("id");
                                groupMember = new OrgUser();
                                groupMember.setObjectId(SessionManager.getInstance().getOrgId());
                                groupMember.setId(id);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(groupMember);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    @Override
    public void fetchByName(String name, final ResultCallback<OrgUser> callback) {
        // Same flow as fetchByKey, except that the value is sent under the email key. A null or
        // empty name throws before sending.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(SessionManager.getInstance().getOrgId());
        request.addDataItem("start", 0);
        request.addDataItem("limit", 200);
        request.addDataItem("email", name);

        Log.i(TAG, "checkEmailRegistered(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    OrgUser groupMember = null;
                    ResponseData data = response.getData();
                    if (null != data) {
                        List<ResponseData> items = data.getDataList("group_users");
                        if (null != items && items.size() > 0) {
                            ResponseData item = items.get(0);
                            if (null != item) {
                                String id = item.getString("id");
                                groupMember = new OrgUser();
                                groupMember.setObjectId(SessionManager.getInstance().getOrgId());
                                groupMember.setId(id);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(groupMember);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void list(SortableItem parent, String keyword, int start, int limit,
                     final ResultCallback<List<OrgUser>> callback) {
        // Without an org ID in the session, this fails at once with code 404 and sends nothing.
        if (StringUtils.isEmpty(SessionManager.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(SessionManager.getInstance().getOrgId());
        if (null != parent) {
            // When a parent is given, its ID goes in as the item ID.
            request.setItemId(parent.getId());
        }
        // A null keyword is sent as an empty string. start and limit are passed through unchecked.
        request.addDataItem("keyword", keyword == null ? "" : keyword);
        request.addDataItem("start", start);
        request.addDataItem("limit", limit);
        // without a parent group the search covers all groups
        request.addDataItem("recursively", null == parent);

        Log.d(TAG, "searchGroupMembers(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                // All result handling, including the callback, happens inside the client's
                // response callback.
                parseGroupMembers(response, callback);
            }
        });
    }
}
