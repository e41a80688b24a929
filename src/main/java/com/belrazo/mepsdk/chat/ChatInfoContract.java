/*
 * Defines the presenter side of a chat info screen, bound to a ChatInfoView and a UserBinder
 * model. The view asks it yes/no questions about the current user's state and rights in the chat,
 * and reads labels and counts from it. Member actions such as removal and ownership transfer go
 * through it, along with visibility and menu requests.
 */
package com.belrazo.mepsdk.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

public interface ChatInfoContract extends Presenter<ChatInfoView, UserBinder> {
    void attachAvatar(View view);

    void setSubtitle(String subTitle);

    String getEmail();

    void setRoleLabel(int roleRes);

    String getTitle();

    boolean isOnline();

    boolean isAccessible();

    boolean isPending();

    boolean isSelectable();

    boolean isReadOnly();

    boolean isInvited();

    boolean isVisibleToUser();

    boolean hasPermission();

    boolean isEditable();

    boolean isMyselfAdmin();

    boolean isBoardOwner();

    boolean canAddMembers();

    boolean isRemovable();

    int getMemberCountLabel();

    void removeMember(Member member);

    void makeOwner(Member member);

    void setVisible(boolean visible);

    void showMenu();

    void refreshItem();
}
