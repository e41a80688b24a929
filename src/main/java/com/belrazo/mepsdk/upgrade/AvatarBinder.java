package com.belrazo.mepsdk.upgrade;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.mepsdk.widget.MXCoverView;

/**
 * Fills an MXCoverView from an entity: a user's avatar picture, else the initials; a conversation's
 * cover picture, else the initial of its name.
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

    /**
     * The conversation's cover; a null binder clears the view.
     */
    public static void bindCover(MXCoverView view, UserBinder binder) {
        if (view == null) {
            return;
        }
        String name = binder == null ? null : binder.getName();
        view.setShowPresence(false);
        view.setAvatar(binder == null ? null : binder.getCoverPath(),
                ContactNameUtils.buildInitials(name, null));
    }
}
