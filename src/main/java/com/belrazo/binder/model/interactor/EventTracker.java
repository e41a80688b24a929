package com.belrazo.binder.model.interactor;

import java.util.Map;

public interface EventTracker {

    void start();

    void addListener(EventListener2 listener);

    void cleanup();

    interface EventListener2 {
        void onLogEvent(LogEvent event);
    }

    /**
     * Hold the event details.
     */
    class LogEvent {
        /**
         * Plain public fields with no validation; unassigned ones stay 0 or null.
         */
        public long                timestamp;
        public int                 code;// The code of the event.
        public String              message;// The details of the event.
        public Map<String, String> attributes; // The attributes of this event.
        public String              boardId;
        public long                feedId;
    }
}
