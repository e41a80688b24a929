package com.belrazo.meetsdk.session;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetingSdk;

/**
 * The meet session as the meet manager sees it: the options a start or join takes, the recording
 * states and the role and expiry listeners a session reports to.
 */
public interface MeetSessionModel {

    /**
     * What a start or a join takes. An empty meetId starts a new meet; otherwise that meet is
     * joined (as name/email when given, for a guest).
     */
    class JoinOptions {
        public String meetId;
        public String password;
        public String name;
        public String email;
        public String note;
        public String topic;
        /** The board of the meet itself (a scheduled meet). */
        public String meetBinderId;
        /** The conversation a call is started from. */
        public String originalBinderId;
        public UserBinder userBinder;
        public User2 currentUser;
        public boolean autoRecording;
        public boolean isCall;
        public boolean audioOnly;
        public boolean joinAudio;
        public boolean autoJoinAudio;
        public boolean defaultEnabled;

        @Override
        public String toString() {
            return "JoinOptions[meetId=" + meetId + ", topic=" + topic + ", meetBinderId=" + meetBinderId
                    + ", originalBinderId=" + originalBinderId + ", isCall=" + isCall + ", joinAudio=" + joinAudio + "]";
        }
    }

    /**
     * Recording state values as the server keeps them.
     */
    enum RecordingState {
        STARTED(10), PAUSED(20), RESUMED(30), STOPPED(0);

        private final int value;

        RecordingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RecordingState fromValue(int value) {
            for (RecordingState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return STOPPED;
        }
    }

    interface RoleListener {
        void onPresenterChanged();

        void onHostChanged();
    }

    interface MeetExpiryListener {
        void onSessionUpToDate(MeetingSdk meetingSdk);

        void onMeetExpired(MeetingSdk meetingSdk);

        void onMeetWillExpire(MeetingSdk meetingSdk, long elapsedMillis);
    }
}
