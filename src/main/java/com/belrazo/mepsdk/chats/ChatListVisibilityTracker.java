package com.belrazo.mepsdk.chats;

/**
 * Whether the chats list is on screen now (the list shows new messages, so nothing else needs to).
 * The instance lives while a chats presenter does.
 */
public class ChatListVisibilityTracker {
    private static ChatListVisibilityTracker instance;

    private boolean visible;

    public static synchronized ChatListVisibilityTracker getInstance() {
        if (instance == null) {
            instance = new ChatListVisibilityTracker();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
