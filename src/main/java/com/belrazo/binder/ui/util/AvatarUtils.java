/*
 * Resolves user avatars, either as URL strings or by asking the User2 entity to load the image
 * through a listener. Both paths use the same order: nothing when isSupported() is true, then the
 * user's own picture at scale 1, 2 or 4 when hasPicture() is true, then a default avatar keyed by
 * the user's lowercased initials. hasAvatar applies the same tests as a boolean. buildMemberUri
 * and getInitialsUri build links on the base URL of the current biz server provider.
 */
package com.belrazo.binder.ui.util;

import android.net.Uri;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public final class AvatarUtils {

    /**
     * Any scale other than 2 or 4 falls to the 1x upload through the default label. A null
     * listener is allowed only on the two no-avatar branches, which skip the callback and
     * otherwise report onIntChanged with code -1.
     */
    private static void loadPicture(User2 user, EntityBase.EntityListener l, int scale) {
        if (user.isSupported()) {
            if (l != null) {
                l.onIntChanged("", -1, "deleted user has no avatar");
            }
        } else if (hasPicture(user)) {
            switch (scale) {
                case 1:
                default:
                    user.uploadPicture(l);
                    break;
                case 2:
                    user.uploadPicture2x(l);
                    break;
                case 4:
                    user.uploadPicture4x(l);
                    break;
            }
        } else if (hasInitials(user)) {
            // The initials key is lowercased, so users whose initials differ only in case ask for
            // the same default avatar.
            user.fetchDefaultAvatar(getInitialsKey(user), l);
        } else if (l != null) {
            l.onIntChanged("", -1, "user has no avatar");
        }
    }

    public static void loadPicture2x(User2 user, EntityBase.EntityListener l) {
        loadPicture(user, l, 2);
    }

    public static void loadPicture4x(User2 user, EntityBase.EntityListener l) {
        loadPicture(user, l, 4);
    }

    /**
     * Returns null unless the user has an org id. Otherwise the link is base URL, org id,
     * sequence, user id and the session key as the t query parameter, formatted with Locale.ROOT
     * so the numbers keep ASCII digits.
     */
    public static Uri buildMemberUri(OrgUser user, String sessionKey) {
        if (user.hasOrgId()) {
            String host = BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl();
            String link = String.format(Locale.ROOT,"%s/group/%s/member/%d/%d?t=%s",
                    host, user.getOrgId(), user.getSequence(), user.getUserId(), sessionKey);
            return Uri.parse(link);
        }
        return null;
    }

    public static String getAvatarPath(User2 user) {
        return getAvatarUrl(user, 1);
    }

    public static String getAvatarUrl(User2 user) {
        return getAvatarPath(user);
    }

    /**
     * The empty starting value is also the result when isSupported() is true, or when the user has
     * neither a picture nor initials.
     */
    private static String getAvatarUrl(User2 user, int scale) {
        String url = "";
        if (user.isSupported()) {
            url = "";
        } else if (hasPicture(user)) {
            switch (scale) {
                case 1:
                default:
                    url = user.getPicture();
                    break;
                case 2:
                    url = user.getPicture2x();
                    break;
                case 4:
                    url = user.getPicture4x();
                    break;
            }
        } else {
            url = getDefaultAvatarUrl(user);
        }
        return url;
    }

    public static String getAvatarUrl2x(User2 user) {
        return getAvatarUrl(user, 2);
    }

    public static String getAvatarUrl4x(User2 user) {
        return getAvatarUrl(user, 4);
    }

    private static String getDefaultAvatarUrl(User2 user) {
        String initials = getInitialsKey(user);
        if (StringUtils.isEmpty(initials)) return "";
        return user.buildDefaultAvatar(initials);
    }

    private static String getInitialsKey(User2 user) {
        return ContactNameUtils.getInitials(user).toLowerCase(Locale.ROOT);
    }

    public static Uri getInitialsUri(User2 user) {
        String initials = getInitialsKey(user);
        if (StringUtils.isEmpty(initials)) return null;
        String uri = String.format(Locale.getDefault(), "%s/web/assets/initials/%s.png",
                BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                initials);
        return Uri.parse(uri);
    }

    public static boolean hasAvatar(User2 user) {
        return !user.isSupported() && (hasPicture(user) || hasInitials(user));
    }

    private static boolean hasInitials(User2 user) {
        String initials = getInitialsKey(user);
        return !StringUtils.isEmpty(initials);
    }

    private static boolean hasPicture(User2 user) {
        return user.hasPicture();
    }

}
