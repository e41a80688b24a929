package com.belrazo.core;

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

    public void addConversationListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeConversationListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether files may be added to a conversation.
     */
    public boolean canAddFile() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isShowAddFile();
    }
}
