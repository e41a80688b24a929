package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * Define the invitation message view's APIs for the presenter
 */
interface InvitationMessageView extends BaseView {
    /**
     * Called on attach with the stored message, or an empty string.
     */
    void showInvitationMessage(String message);
}
