package com.belrazo.core;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the signed-in user may do in conversations; listeners hear when it changes.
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
}
