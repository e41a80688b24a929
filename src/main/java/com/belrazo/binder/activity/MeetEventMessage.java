package com.belrazo.binder.activity;

/**
 * A meet event posted (sticky) on the default EventBus; code 5001 is a lost connection. handled
 * marks a message the meet manager has already acted on.
 */
public class MeetEventMessage {
    public final int code;
    public boolean handled;

    private MeetEventMessage(int code) {
        this.code = code;
    }

    public static MeetEventMessage create(int code) {
        return new MeetEventMessage(code);
    }
}
