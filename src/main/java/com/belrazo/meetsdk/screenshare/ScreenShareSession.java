package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.MeetingPanel;

import java.util.List;

/**
 * Settings of a screen share: the floating views left out of the capture and the listener told
 * of pause, resume and reconnect.
 */
public interface ScreenShareSession {

    interface StateListener {
        void onResumed(MeetingPanel panel);

        void onPaused(MeetingPanel panel);

        void onStateIdle(MeetingPanel panel);

        void onReconnecting(MeetingPanel panel);
    }

    void setFloatViewClassNames(List<String> classNames);

    void setStateListener(StateListener listener);
}
