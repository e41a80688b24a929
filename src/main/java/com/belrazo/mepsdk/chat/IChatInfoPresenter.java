package com.belrazo.mepsdk.chat;

import android.view.View;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The chat settings screen's presenter (ConversationSettingsFragment): what the user may do with
 * the conversation, and the actions of the screen.
 */
public interface IChatInfoPresenter extends Presenter<ChatInfoView, UserBinder> {
    boolean canAddMembers();

    boolean canDelete();

    boolean canLeave();

    boolean canShowEmail();

    boolean canShowPendingClient();

    boolean canAddContact();

    boolean canRename();

    boolean isLocked();

    boolean isOwner();

    boolean isSelfAdmin();

    boolean isReadOnly();

    boolean isCollaborationEnabled();

    boolean isLimitedView();

    boolean isTodoEnabled();

    String getEmail();

    String getTitle();

    int getNotificationLevel();

    void setNotificationLevel(int level);

    void rename(String name);

    void deleteConversation();

    void leaveConversation();

    void removeMember(Member member);

    void updateMember(Member member);

    /**
     * True when the host's resend-invitation callback took the resend over.
     */
    boolean resendRelationInvite();

    void onResendClick(View anchorView);

    void setVisible(boolean visible);
}
