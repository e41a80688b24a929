package com.belrazo.core;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.SessionManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the signed-in user may do in conversations, as the org's settings allow; listeners hear
 * when it changes.
 */
public final class ConversationPermissions {

    /**
     * Told when the permissions change.
     */
    public interface ChangeListener {
        void onChanged();
    }

    private final CopyOnWriteArraySet<ChangeListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The org's settings changed on the server (GROUP_UPDATED of the signed-in user's org, which
     * SessionManager keeps subscribed): the group is fetched again, and the listeners hear of it
     * when its tags or caps differ.
     */
    private final OrgEntity.OrgListener orgListener = new OrgEntity.OrgListener() {
        @Override
        public void onError(int errorCode, String message) {
        }

        @Override
        public void onGroupUpdated() {
            CoreSdk.getInstance().getGroupManager().loadGroup(null);
        }

        @Override
        public void onGroupSubscribed() {
        }
    };

    ConversationPermissions() {
        OrgEntity org = SessionManager.getInstance().getOrg();
        if (org != null) {
            org.addListener(orgListener);
        }
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void addConversationListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeConversationListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether files may be added to a conversation.
     */
    public boolean canAddFile() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isShowAddFile();
    }

    private static OrgEntity group() {
        return CoreSdk.getInstance().getGroupManager().getGroup();
    }

    /**
     * Meetings are on for the user: the home screen shows the meetings tab.
     */
    public boolean isEditable() {
        return group().isMeetingEnabled() && group().isMeetingVisible();
    }

    /**
     * An instant voice meet may be started.
     */
    public boolean isFlagT() {
        return group().isMeetingEnabled() && group().isCallEnabled();
    }

    /**
     * An instant video meet may be started.
     */
    public boolean isFavorite() {
        return group().isMeetingEnabled() && group().isShowMeetVideo();
    }

    /**
     * A meet may be scheduled.
     */
    public boolean isFlagM() {
        return group().isMeetingEnabled() && group().isCalendarEnabled();
    }

    /**
     * The user may talk with another user one to one (the org's chat is on): a user's profile
     * offers Chat where no chat with that user exists yet, and a call between two internal users,
     * which runs in their one-to-one chat, has video.
     */
    public boolean isFlagS() {
        return canStartChat();
    }

    public boolean canStartChat() {
        return group().isChatEnabled();
    }

    /**
     * Clients (external users) may be invited.
     */
    public boolean isClientInviteEnabled() {
        return group().isClientInviteEnabled();
    }

    /**
     * The topic of an instant meet: the _Meet string with the user's first name.
     */
    public String getDefaultTopic() {
        OrgMember me = SessionManager.getInstance().getCurrentUser();
        String name = me == null ? "" : me.getFirstName();
        return SessionManager.getContext().getString(R.string._Meet, name);
    }

    /**
     * Files and to-dos may be copied to other conversations.
     */
    public boolean isCopyAllowed() {
        return group().isCopyFileEnabled();
    }

    /**
     * Files may be shared or downloaded out of the app.
     */
    public boolean isShareAllowed() {
        return group().isShareFileEnabled();
    }

    /**
     * The user may post in conversations (text input shown).
     */
    public boolean isChatInputEnabled() {
        return group().isChatEnabled();
    }

    /**
     * Voice messages may be recorded in conversations.
     */
    public boolean isVoiceMessageEnabled() {
        return group().isChatEnabled() && group().isVoiceMessageEnabled();
    }

    /**
     * Meets may be started from a conversation.
     */
    public boolean isMeetEnabled() {
        return group().isMeetingEnabled();
    }

    /**
     * Calls may be started from a conversation.
     */
    public boolean isCallEnabled() {
        return group().isCallEnabled();
    }

    /**
     * The attach sheet's entries (FileImportFragment): a binder clip, a web note, a whiteboard and a
     * location are added files, so they follow canAddFile(); a to-do follows the org's to-do
     * switch, a shared contact the org's contacts switch.
     */
    public boolean isClipAllowed() {
        return canAddFile();
    }

    public boolean isNoteAllowed() {
        return canAddFile();
    }

    public boolean isWhiteboardAllowed() {
        return canAddFile();
    }

    public boolean isLocationAllowed() {
        return canAddFile();
    }

    public boolean isTodoAllowed() {
        return group().isShowTodo();
    }

    public boolean isContactsAllowed() {
        return group().isContactsEnabled();
    }

    /**
     * Members may be invited into conversations (the org's caps do not disable invitations).
     */
    public boolean isAddMemberEnabled() {
        return !group().isInvitationDisabled();
    }

    /**
     * Collaboration on client conversations: members may bring others directly into a relation
     * (client) conversation, and its past members may be restored (org caps
     * enable_direct_invitation).
     */
    public boolean isCollaborationEnabled() {
        return group().isDirectInvitationEnabled();
    }

    /**
     * Conversations may be deleted (org tag Enable_Delete_Conversation).
     */
    public boolean canDeleteConversation() {
        return group().isDeleteConversationEnabled();
    }

    /**
     * Members may be removed from conversations (org tag Enable_Remove_Member).
     */
    public boolean isRemoveMemberEnabled() {
        return group().isRemoveMemberEnabled();
    }

    /**
     * Tells the listeners that the org's settings changed.
     */
    public void notifyChanged() {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
}
