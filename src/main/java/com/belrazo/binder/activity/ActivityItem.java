/*
 * Describes one activity entry through an ActivityType, a label and a UserBinder, all fixed at
 * construction. Title, message and the BinderFolder held in user are optional and stay null until
 * their setters run.
 */
package com.belrazo.binder.activity;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;

public class ActivityItem {
    /**
     * Six kinds of entry. An item stores exactly one of them, returned unchanged by getType.
     */
    public enum ActivityType {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER,
        CREATE_WHITEBOARD
    }

    private ActivityType type;
    private String label;
    private String title;
    private String message;
    private UserBinder item;
    /**
     * Holds a BinderFolder, not a UserBinder, and is null unless setUser has been called.
     */
    private BinderFolder user;

    public ActivityItem(ActivityType type, String label, UserBinder item) {
        this.type = type;
        this.label = label;
        this.item = item;
    }

    public UserBinder getItem() {
        return item;
    }

    public BinderFolder getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLabel() {
        return label;
    }

    public ActivityType getType() {
        return type;
    }

    public void setUser(BinderFolder user) {
        this.user = user;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
