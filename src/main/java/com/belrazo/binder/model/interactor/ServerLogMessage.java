package com.belrazo.binder.model.interactor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One meet log line posted to the server (POST_LOG): when it was written, the tag and the event.
 */
class ServerLogMessage {
    private final long time = System.currentTimeMillis();
    private final String tag;
    private final String event;

    ServerLogMessage(String tag, String event) {
        this.tag = tag;
        this.event = event;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)) + " [" + tag + "] "
                + event;
    }
}
