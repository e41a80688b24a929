/*
 * Holds the action strings of the app's own broadcasts and intents as shared constants, so a
 * sender and its receivers match on one value instead of repeating the literal.
 */
package com.belrazo.binder.ui.app;

/**
 * The actions of the app's own (local) broadcasts and intents.
 */
public final class IntentActions {
    public static final String INVITE = "com.belrazo.action.INVITE";
    public static final String INVITE_MEMBERS = "com.belrazo.action.INVITE_MEMBERS";
    public static final String MEET_ENDED = "com.belrazo.action.MEET_ENDED";
    public static final String MEET_FILES_SAVED = "com.belrazo.action.MEET_FILES_SAVED";
    public static final String ACTION_HIDE_DATA = "com.belrazo.action.ACTION_HIDE_DATA";
    public static final String ACTION_USER_ACTIVE = "com.belrazo.action.ACTION_USER_ACTIVE";
    public static final String ACTION_OPEN_CHAT = "com.belrazo.action.ACTION_OPEN_CHAT";
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.ACTION_OPEN_BINDER";
    public static final String ACTION_VOICE_MESSAGE_RECORD = "com.belrazo.action.ACTION_VOICE_MESSAGE_RECORD";
    public static final String INTENT_JUMP_TO_BINDER = "com.belrazo.action.INTENT_JUMP_TO_BINDER";
    public static final String USER_PROFILE_ACTION = "com.belrazo.action.USER_PROFILE";
    /**
     * AppEventListener sends its local broadcasts with this action, carrying the notification
     * payload as extras; a receiver must register for this exact string to get them.
     */
    public static final String ACTION_NOTIFICATION = "com.belrazo.action.ACTION_NOTIFICATION";

    /**
     * Private, so the class cannot be instantiated and serves only to group the constants.
     */
    private IntentActions() {
    }
}
