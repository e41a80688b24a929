/*
 * Sends the requests that create, confirm and resend invitations, relations and social
 * connections, all through the ApiClient held in client. client starts null and is set only by
 * addListener, so addListener must run before any request; the Listener argument is never stored.
 * Each request stores a fresh UUID in requestId, which cleanup uses to cancel the latest one
 * before emptying relationCache. Each handler turns the reply into a board ID, a UserRelation
 * built from the current user ID and a returned relation_id, or nothing, and passes it to the
 * ResultCallback. Each handler also checks for a null callback, so callers may pass null.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

/*
 * A concrete interactor implementation for relationship creation between users.
 */
public final class RelationInteractorImpl implements InviteInteractor {
    private static final String TAG = "RelationInteractorImpl";

    /**
     * Latest request ID. Each send overwrites it, and only cancelPendingRequest clears it.
     */
    private String requestId = null;
    /**
     * Null until addListener sets it. Each request method dereferences it.
     */
    private ApiClient client;

    private final Map<String, UserRelation> relationCache = new HashMap<>();

    /**
     * Shared by createSocialConnection and resendSocialInvitation. It sends
     * CREATE_SOCIAL_CONNECTION under the client's user ID. type and email are always added, even
     * when empty. Phone, names and userId are added only when non-empty. resend_invitation_code is
     * added only when resendInvitation is non-null, so null leaves the key out rather than sending
     * false. On success the delivered value is data's board_id, or null when data is absent.
     */
    private void sendCreateSocialConnection(String email, String phoneNumber,
            int type, String firstName, String lastName, String userId, Boolean resendInvitation,
            final ResultCallback<String> callback) {
        Request request = new Request("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.addDataItem("type", type);
        request.addDataItem("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addDataItem("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.addDataItem("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.addDataItem("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.addDataItem("user_id", userId);
        }
        if (resendInvitation != null) {
            request.addDataItem("resend_invitation_code", resendInvitation);
        }

        Log.d(TAG, "createSocialChannel, req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the API client used for requests.
     */
    @Override
    public void addListener(ApiClient client, Listener listener) {
        // The listener argument is not stored, so this class sends no events to it.
        this.client = client;
    }

    /**
     * The session argument is not used; the client always comes from the static
     * SessionManager.getApiClient().
     */
    public void addListener(SessionManager session, Listener listener) {
        addListener(SessionManager.getApiClient(), listener);
    }

    /**
     * Cancels any pending request and clears the relation cache.
     */
    @Override
    public void cleanup() {
        cancelPendingRequest();
        relationCache.clear();
    }

    /**
     * The parameter order differs from sendCreateSocialConnection (phone comes after lastName
     * here, after email there), so the arguments are reordered. Passing null for resendInvitation
     * leaves out the resend flag.
     */
    public void createSocialConnection(String email, String firstName, String lastName,
                                       String phone, String userId, int type, ResultCallback<String> callback) {
        sendCreateSocialConnection(email, phone, type, firstName, lastName, userId, null, callback);
    }

    /**
     * Names are passed as null, so they are dropped from the request, and resend_invitation_code
     * is sent as true. The adapter discards the board ID returned on success and completes the
     * Void callback with null; errors pass through unchanged. With a null callback no adapter is
     * built and null is passed on, which sendCreateSocialConnection ignores.
     */
    public void resendSocialInvitation(String userId, String email, String phone, int type, ResultCallback<Void> callback) {
        ResultCallback<String> stringCallback = null;

        if (callback != null) {
            stringCallback = new ResultCallback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    callback.onError(errorCode, errorMsg);
                }
            };
        }

        sendCreateSocialConnection(email, phone, type, null, null, userId, Boolean.TRUE, stringCallback);
    }

    /**
     * Cancels only the request whose ID is held in requestId. Clearing the ID afterwards stops a
     * repeated cleanup from cancelling it twice.
     */
    private void cancelPendingRequest() {
        // if pending, then just cancel it.
        if (!StringUtils.isEmpty(requestId)) {
            client.cancelRequest(requestId);
            requestId = null;
        }
    }

    /**
     * Invites an internal user by email and/or phone number.
     */
    @Override
    public void sendInvites(String firstName, String lastName, String email, String phoneNumber,
                            final ResultCallback<Void> callback) {
        // Rejects only when both are empty, so either one alone is enough. For example, an empty
        // email with phone "555" passes and adds only phone_number.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "inviteInternal(), email={}, phoneNumber={}", email, phoneNumber);
        Request request = new Request("INVITE_INTERNAL_USER");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        // Unlike the other requests here, the object ID is the session's org ID, not the client's
        // user ID.
        request.setObjectId(SessionManager.getInstance().getOrgId());

        if (!TextUtils.isEmpty(firstName)) {
            request.addDataItem("first_name", firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            request.addDataItem("last_name", lastName);
        }

        if (!TextUtils.isEmpty(email)) {
            request.addDataItem("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addDataItem("phone_number", phoneNumber);
        }

        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.i(TAG, "inviteInternal(), response={}", response);
                // Success delivers null, because the reply's data is not read.
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createInvite(String firstName, String lastName, String email, String position,
                             String phoneNumber, ResultCallback<UserRelation> callback) {
        // Delegates with an empty role, which createInviteWithRole skips, so no display_id is
        // sent.
        createInviteWithRole(firstName, lastName, "", email, position, phoneNumber, callback);
    }

    @Override
    public void createInviteWithRole(String firstName, String lastName, String role,
                                     String email, String position, String phoneNumber,
                                     final ResultCallback<UserRelation> callback) {
        // Same either-or rule as sendInvites. It throws before requestId changes or anything is
        // sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "createRelation(), email={}, phoneNumber={}", email, phoneNumber);
        Request request = new Request("CREATE_RELATION");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());

        if (!TextUtils.isEmpty(firstName)) {
            request.addDataItem("first_name", firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            request.addDataItem("last_name", lastName);
        }

        // role travels under display_id and position under unique_id. Empty values are left out.
        if (!TextUtils.isEmpty(role)) {
            request.addDataItem("display_id", role);
        }

        if (!TextUtils.isEmpty(email)) {
            request.addDataItem("email", email);
        }

        if (!TextUtils.isEmpty(position)) {
            request.addDataItem("unique_id", position);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addDataItem("phone_number", phoneNumber);
        }

        // Added as a request argument rather than a data item, as in updateInvitee and
        // resendInvitation.
        request.addArg("supress_invite_feed", Boolean.TRUE);

        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.i(TAG, "createRelation(), response={}", response);
                if (response.isSuccess()) {
                    // If data is missing, a null relation is still delivered through onCompleted.
                    // Unlike loadInviteLink, relation_id is not checked for emptiness before the
                    // UserRelation is built.
                    UserRelation userRelation = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String relationId = data.getString("relation_id");
                        userRelation = new UserRelation(client.getUserId(), relationId);
                    }

                    if (callback != null) {
                        callback.onCompleted(userRelation);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Confirms the given relation, optionally resending the invitation email.
     */
    @Override
    public void updateInvitee(UserRelation userRelation, boolean confirm, final ResultCallback<String> callback) {
        // A null relation throws before requestId changes or anything is sent.
        if (null == userRelation) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }

        Request request = new Request("CONFIRM_RELATION");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.addDataItem("relation_id", userRelation.getId());
        request.addArg("supress_invite_feed", Boolean.TRUE);
        // confirm only decides whether resend_email is added. The CONFIRM_RELATION request is sent
        // either way, and success delivers the board_id from data, or null.
        if (confirm) {
            request.addDataItem("resend_email", Boolean.TRUE);
        }

        Log.d(TAG, "createBelrazoChannel, req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.i(TAG, "createBelrazoChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Requests that the verification email be resent for the given client user.
     */
    @Override
    public void requestEmailVerification(String clientUserId, final ResultCallback<Void> callback) {
        // clientUserId is sent as given, with no empty check.
        Request request = new Request("RESEND_VERIFY_EMAIL");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.addDataItem("client_user_id", clientUserId);

        Log.d(TAG, "requestEmailVerification(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Resends the invitation for the given relation by email and/or SMS.
     *
     * @param userRelation Relation to resend the invitation for
     * @param email {@code true} indicates email invitation is expected to be sent to the user.
     * @param sms {@code true} indicates sms invitation is expected to be sent to the user.
     * @param callback Result callback of this operation
     */
    public void resendInvitation(final UserRelation userRelation,
                                 final boolean email,
                                 final boolean sms,
                                 final ResultCallback<String> callback) {
        // Sends the same CONFIRM_RELATION request as updateInvitee, plus an optional resend_sms
        // flag. With both flags false, only relation_id and the feed argument are sent.
        if (null == userRelation) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }

        Request request = new Request("CONFIRM_RELATION");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.addDataItem("relation_id", userRelation.getId());
        request.addArg("supress_invite_feed", Boolean.TRUE);
        if (email) {
            request.addDataItem("resend_email", Boolean.TRUE);
        }
        if (sms) {
            request.addDataItem("resend_sms", Boolean.TRUE);
        }

        Log.d(TAG, "resendInvitationForBelrazoChannel, req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                Log.d(TAG, "resendInvitationForBelrazoChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Creates a relation from a QR token.
     *
     * @param callback Result callback
     */
    @Override
    public void loadInviteLink(String token, final ResultCallback<Map.Entry<UserRelation, String>> callback) {

        Request request = new Request("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(requestId = UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        // no_relation_board is always sent as true, alongside the token.
        request.addDataItem("no_relation_board", Boolean.TRUE);
        request.addDataItem("qr_token", token);

        Log.d(TAG, "createRelation, req={}", request);

        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String reqId) {
                // With a null callback nothing is done with the reply, not even logging.
                if (callback == null) {
                    return;
                }
                if (!response.isSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                if (data == null) {
                    Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                    // Missing data and an empty relation_id both fail with -1. A missing board_id
                    // is allowed and gives the entry a null value.
                    callback.onError(-1, "no relation nor board found");
                    return;
                }
                String relationId = data.getString("relation_id");
                String boardId = data.getString("board_id");

                if (TextUtils.isEmpty(relationId)) {
                    Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }
                UserRelation ur = new UserRelation(client.getUserId(), relationId);
                // Pairs the relation with the board ID. The key is always a new UserRelation and
                // never null, while the value may be null.
                callback.onCompleted(new AbstractMap.SimpleEntry<>(ur, boardId));
            }
        });
    }
}
