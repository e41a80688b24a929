package com.belrazo.meetsdk;

import android.app.Application;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;

/**
 * Base of a meeting session (MeetSessionCore extends it): the feature and recording-state types and
 * the listener a session reports its roster, connection and features to. init is called once per
 * process before any session is made.
 */
public abstract class MeetingSdk {

    private static Application application;

    public enum FeatureType {
        Audio, Video, Chat, CoBrowse, FilePresenting, ScreenShare
    }

    public enum SessionState {
        None, Started, Paused
    }

    public interface MeetingSdkListener {

        void onParticipantJoined(MeetingSdk meetingSdk, MeetingParticipant participant);

        void onParticipantLeft(MeetingSdk meetingSdk, MeetingParticipant participant);

        void onParticipantUpdated(MeetingSdk meetingSdk, MeetingParticipant participant);

        void onConnectionChanged(boolean connected);

        void onSessionStateChanged(MeetingSdk meetingSdk, SessionState sessionState);

        void onFeatureStarted(MeetingSdk meetingSdk, FeatureType featureType);

        void onFeatureStopped(MeetingSdk meetingSdk, FeatureType featureType);

        void onReconnecting(MeetingSdk meetingSdk);

        void onReconnected(MeetingSdk meetingSdk);

        void onMeetingEnded(MeetingSdk meetingSdk);

        void onMeetingPaused(MeetingSdk meetingSdk);
    }

    public static void init(Application app) {
        application = app;
    }

    public static boolean isInitialized() {
        return application != null;
    }

    public static Application getApplication() {
        return application;
    }

    public abstract LiveSessionInteractor getLiveSession();
}
