package com.belrazo.sdk2.meet;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * A running call: its peer, its meet and state; hanging up, dial tones and turning it into a
 * meet. State changes reach the EventListener.
 */
public interface CallSession {

    interface EventListener {
        void onCallStateChanged(CallState state);

        void onCallSessionReconnected(CallSession session);

        void onCallSessionReconnecting(CallSession session);

        void onCallSessionReconnectFailed(CallSession session);

        void onMeetStarted(CallSession session, MeetSession meetSession);

        void onCallSessionEnded(CallSession session);
    }

    CallState getCallState();

    Meet getMeet();

    MeetSession getMeetSession();

    User getPeer();

    boolean isInCall();

    void hangup(ApiCallback<String> callback);

    void sendDtmfCode(char code);

    void switchToMeet();

    void setEventListener(EventListener listener);
}
