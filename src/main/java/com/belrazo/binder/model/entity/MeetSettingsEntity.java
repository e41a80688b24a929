/*
 * Reads a meeting's auto-recording and exception-meet flags from the inherited boolean properties,
 * fresh on every call.
 */
package com.belrazo.binder.model.entity;

import java.util.concurrent.atomic.AtomicReference;

public class MeetSettingsEntity extends Board {
    public MeetSettingsEntity() {
        new AtomicReference<>();
    }

    public boolean isAutoRecordingEnabled() {
        return getBooleanProperty("auto_recording");
    }

    public boolean isExceptionMeet() {
        return getBooleanProperty("is_exception_meet");
    }
}
