package com.belrazo.mepsdk.upgrade;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.mepsdk.widget.MXCoverView;

/**
 * Fills an MXCoverView from an entity: a user's avatar picture, else the initials.
 */
public final class AvatarBinder {

    private AvatarBinder() {
    }

    /**
     * The user's avatar, with the presence dot when showPresence; a null user clears the view.
     */
    public static void bindAvatar(MXCoverView view, User2 user, boolean showPresence) {
        if (view == null) {
            return;
        }
        if (user == null) {
            view.setAvatar(null, null);
            view.setShowPresence(false);
            return;
        }
        view.setAvatar(AvatarUtils.getAvatarPath(user), ContactNameUtils.getInitialsOrDefault(user));
        view.setShowPresence(showPresence);
    }
}
