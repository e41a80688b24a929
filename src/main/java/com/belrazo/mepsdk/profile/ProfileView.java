package com.belrazo.mepsdk.profile;

import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

import java.util.Collection;
import java.util.List;

/**
 * The interface to view the user's profile
 */
public interface ProfileView extends PresenceView {
    /**
     * Shows members
     *
     * @param members members list.
     */
    void showMembers(@Nullable Collection<UserBinder> members);

    /**
     * Shows help
     *
     */
    void showHelp();

    /**
     * Shows user's organizations
     *
     */
    void showOrganizations(List<Feed> feeds);

    /**
     * Shows user's quick Links
     *
     */
    void showQuickLinks(List<QuickLinkData> feeds);
    /**
     * Shows user's favorite Links
     *
     */
    void showFavoriteLinks(List<QuickLinkData> feeds);

    /**
     * Shows user's recent Links
     *
     */
    void showRecentLinks(List<QuickLinkData> feeds);

    /**
     * Clears the stored SSO-login flag. The fragment does this by writing false under
     * "tag_sso_login".
     */
    void resetSsoLogin();

    /**
     * Shows the member's avatar, display name and fallback display name in the profile header.
     */
    void showProfile(OrgMember member);

}
