/*
 * Keeps one process-wide record of the current phone-system call and its session. setCurrentCall
 * replaces both values together, then posts a CallsUpdatedEvent of type UPDATE, carrying the new
 * call, on the default EventBus. The getters return whatever the last setCurrentCall stored, or
 * null before the first call. CallErrorEvent is a second event type with RECONNECT_FAILED as its
 * only error kind; this class only declares it and never posts it.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the current phone-system (UC) call and its session, and posts their changes on the
 * default EventBus.
 */
public class UcCallManager {

    public enum CallsUpdateType {
        UPDATE
    }

    public enum CallErrorType {
        RECONNECT_FAILED
    }

    public static class CallsUpdatedEvent {
        private final CallsUpdateType type;
        private final Call call;

        public CallsUpdatedEvent(CallsUpdateType type, Call call) {
            this.type = type;
            this.call = call;
        }

        public CallsUpdateType getType() {
            return type;
        }

        /**
         * The call that changed (null once the current call is gone).
         */
        public Call getCall() {
            return call;
        }
    }

    public static class CallErrorEvent {
        private final CallErrorType errorType;

        public CallErrorEvent(CallErrorType errorType) {
            this.errorType = errorType;
        }

        public CallErrorType getErrorType() {
            return errorType;
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final UcCallManager INSTANCE = new UcCallManager();

    private Call currentCall;
    private CallSession currentSession;

    public static UcCallManager getInstance() {
        return INSTANCE;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public CallSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Passing null for both values clears the current call, and subscribers then receive an event
     * whose getCall is null.
     */
    public void setCurrentCall(Call call, CallSession session) {
        this.currentCall = call;
        this.currentSession = session;
        // The event is posted only after both fields are set, so a subscriber that reads the
        // getters sees the new call and session.
        EventBus.getDefault().post(new CallsUpdatedEvent(CallsUpdateType.UPDATE, call));
    }
}
