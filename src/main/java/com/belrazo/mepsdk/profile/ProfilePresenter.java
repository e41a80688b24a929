package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.OrgMember;

/**
 * <p>The presenter interface for the user's profile screen.
 */
public interface ProfilePresenter extends Presenter<ProfileView, Void> {

    /**
     * Logs the current user out. The fragment calls this only after the user confirms the dialog.
     */
    void logout();

    /**
     * Gets the current user.
     *
     * @return the current user
     */
    OrgMember getCurrentUser();
}
