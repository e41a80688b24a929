package com.belrazo.binder.ui.activitylog;

/**
 * A to-do copied or forwarded to another conversation, for the activity log (serialized to JSON).
 */
public class TodoActivity {
    private String original_conversation_name;
    private String conversation_name;
    private String title;

    public void setOriginal_conversation_name(String original_conversation_name) {
        this.original_conversation_name = original_conversation_name;
    }

    public void setConversation_name(String conversation_name) {
        this.conversation_name = conversation_name;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
