package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Define the invitation message presenter's API for the invitation message view
 */
interface InvitationMessagePresenter extends Presenter<InvitationMessageView, Void> {
    /**
     * Receives the message already trimmed by the fragment.
     */
    void saveInvitationMessage(String message);
}
