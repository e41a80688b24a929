/*
 * Singleton that holds the current CallSession and listens to it, turning its callbacks into
 * CallEvent posts on the default EventBus. Setting a session first unregisters the previous one,
 * and the session clears itself from the manager when it ends. State changes are posted with the
 * new CallState as data; meet start is posted with no data.
 */
package com.belrazo.binder.ui.call.session;

import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;

import org.greenrobot.eventbus.EventBus;

public class CallSessionManager implements CallSession.EventListener {

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED;
    }

    /**
     * Event posted on the default EventBus; data is set only for CALL_STATE_CHANGED, where it
     * holds the new CallState.
     */
    public static class CallEvent {
        private CallEventType type;
        private Object data;

        public CallEvent(CallSession session, CallEventType type) {
            this.type = type;
        }

        public Object getData() {
            return data;
        }

        public CallEventType getType() {
            return type;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CallSessionManager instance;

    private CallSession session;

    private CallSessionManager() {

    }

    public static CallSessionManager getInstance() {
        if (instance == null) {
            synchronized (CallSessionManager.class) {
                if (instance == null) {
                    instance = new CallSessionManager();
                }
            }
        }
        return instance;
    }

    public CallSession getSession() {
        return session;
    }

    /**
     * Only one session is listened to at a time.
     */
    public void setSession(CallSession session) {
        // The manager unregisters from the previous session and registers itself as the new
        // session's listener. Passing null clears the field and unregisters the previous session.
        clearSession();
        this.session = session;
        if (session != null) {
            session.setEventListener(this);
        }
    }

    private void clearSession() {
        if (session != null) {
            session.setEventListener(null);
            session = null;
        }
    }

    @Override
    public void onCallStateChanged(CallState state) {
        //post Call State changed event
        CallEvent event = new CallEvent(session, CallEventType.CALL_STATE_CHANGED);
        event.setData(state);
        EventBus.getDefault().post(event);
    }

    public void onCallStatus(int status) {

    }

    @Override
    public void onCallSessionReconnected(CallSession session) {

    }

    @Override
    public void onCallSessionReconnecting(CallSession session) {

    }

    @Override
    public void onCallSessionReconnectFailed(CallSession session) {

    }

    @Override
    public void onMeetStarted(CallSession session, MeetSession meetSession) {
        CallEvent event = new CallEvent(session, CallEventType.MEET_STARTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionEnded(CallSession session) {
        // Dropping the ended session unregisters the manager, so getSession() then returns null
        // until a new session is set.
        clearSession();
    }
}
