package com.belrazo.mepsdk.invitation.email;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * The view interface for invite email
 *
 */
public interface InviteEmailView extends BaseView {
    /**
     *  Show the process
     */
    void showProgress();

    /**
     * Set the send enabled or disabled
     */
    void setSendEnabled(boolean enabled);

    /**
     *  Show the error
     */
    void showError(String error);

    /**
     * Sets the checked state of the row at the given position.
     */
    void setRowChecked(int position, boolean checked);

    /**
     * Every invitation went out.
     */
    void onInvitesSent();
}
