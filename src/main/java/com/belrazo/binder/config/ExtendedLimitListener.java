package com.belrazo.binder.config;

/**
 * A plan-limit listener that also hears the meet duration and participant limits.
 */
public interface ExtendedLimitListener extends MeetEventListener {
    void onMeetDurationExceeded(long meetDurationMax);

    void onParticipantLimitExceeded(String participantId, long userMax);
}
