/*
 * Fills a member's popup menu with the actions the current user may take on that member. Item id 1
 * means make owner and id 2 means remove; the caller maps these ids back to actions and does not
 * show an empty menu.
 */
package com.belrazo.mepsdk.chat;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.R;

final class MemberPopupMenus {

    /**
     * Inactive binders, binders that report isConversation and deactivated members get no items,
     * so the menu stays empty.
     */
    static void addMemberActions(PopupMenu popupMenu, Member member, UserBinder userBinder, boolean isMyselfAdmin) {
        if (userBinder.isInactive()) {
            return;
        }
        if (userBinder.isConversation()) {
            return;
        }
        if (member.isDeactivated()) {
            return;
        }
        // Only members who are not deactivated and not myself get any item.
        if (member.isMyself()) {
            return;
        }

        // Ownership transfer needs the current user to own the binder, with the relation, Acd,
        // signature-request and subscription checks all false. The member must be owner-eligible
        // and not deleted, and the feature switch must be on.
        if (!userBinder.isRelation() && !userBinder.isAcd() && !userBinder.isSignatureRequest()
                && !userBinder.isSubscription() && userBinder.isOwner()
                && member.isOwnerEligible() && !member.isDeleted()) {
            if (FeatureConfig.isFeatureEnabled()) {
                popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Make_Owner);
            }
        }

        // Removal needs collaboration enabled, binder ownership or admin rights, and then the
        // remove-member permission as well.
        boolean displayRemoveMember = CoreSdk.getInstance().getConversationPermissions().isCollaborationEnabled()
                || userBinder.isOwner() || isMyselfAdmin;
        displayRemoveMember = displayRemoveMember && CoreSdk.getInstance().getConversationPermissions().isRemoveMemberEnabled();
        if (displayRemoveMember) {
            // In relation binders removal also requires ownership and a member other than the
            // signed-in user; a null current user does not block it.
            if (userBinder.isRelation()) {
                if (userBinder.isOwner()) {
                    User2 myself = SessionManager.getInstance().getCurrentUser();
                    if (myself == null || !member.getUserId().equals(myself.getUserId())) {
                        popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Remove);
                    }
                }
            } else {
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Remove);
            }
        }
    }
}
