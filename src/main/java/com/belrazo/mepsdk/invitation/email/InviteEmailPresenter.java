package com.belrazo.mepsdk.invitation.email;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * The presenter interface for invite by email
 *
 */
public interface InviteEmailPresenter extends Presenter<InviteEmailView,Boolean>{
    /**
     * Send the invites
     */
    void sendInvites();

    /**
     * Whether the email is valid
     */
    boolean isEmailValid();

    /**
     * Clear the selected emails
     */
    void clearSelection();

    /**
     * Check if the selection is empty
     *
     */
    boolean isSelectionEmpty();

    /**
     * Get the email to be invited
     */
    String getEmail();

    /**
     * Get the message to be invited
     */
    String getMessage();


    /**
     * Whether the invite is for a private meeting.
     */
    boolean isPrivateMeeting();
}
