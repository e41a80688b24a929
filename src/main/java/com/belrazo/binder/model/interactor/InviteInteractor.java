/*
 * Declares the asynchronous invite operations offered to callers, with each result or failure
 * delivered through a ResultCallback rather than returned. Callers register a Listener against an
 * ApiClient, can create invites with or without a preferred role, send invites to a binder, fetch
 * an invite link, update an invitee and request email verification, and call cleanup when they are
 * finished with the interactor.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.ApiClient;

import java.util.Map;

public interface InviteInteractor {

    /**
     * Declares no methods, so registering one receives no callbacks through this interface itself.
     */
    public interface Listener{

    }

    public void addListener(ApiClient client, Listener listener);

    public void updateInvitee(final UserRelation contact, final boolean invite, final ResultCallback<String> callback);

    public void loadInviteLink(String responder, ResultCallback<Map.Entry<UserRelation, String>> cb);

    public void createInvite(final String responder, final String userId,
                             final String email, final String mobile,
                             final String message, final ResultCallback<UserRelation> callback);

    public void createInviteWithRole(final String responder, final String userId,
                                     final String email, final String mobile,
                                     final String message, final String preferredRole,
                                     final ResultCallback<UserRelation> callback);

    public void requestEmailVerification(final String inviterId, final ResultCallback<Void> callback);

    public void sendInvites(final String binder, final String emails, final String msg, final String phoneNumbers,
                            final ResultCallback<Void> callback);

    void cleanup();
}
