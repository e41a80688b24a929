package com.belrazo.binder.config;

/**
 * The host's hook for meet outcomes: ended, failed, expired, about to expire.
 */
public interface FeatureFlagsConfig {
    void notifyMeetEnded(String meetId);

    void notifyMeetError(int code, String message);

    void notifyMeetExpired(String meetId, long meetLimit);

    void notifyMeetWillExpire(String meetId, long remainTime, long meetLimit);
}
