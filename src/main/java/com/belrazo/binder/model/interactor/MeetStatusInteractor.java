/*
 * Bind a meeting key and listener, then subscribe to get join, decline and end events until
 * unsubscribe or cleanup.
 */
package com.belrazo.binder.model.interactor;

public interface MeetStatusInteractor {

    void subscribe();

    void unsubscribe();

    void bind(String meetKey, MeetStatusListener listener);

    void cleanup();

    interface MeetStatusListener {
        void onMeetEnded();

        void onUserJoined();

        void onUserDeclined();

        void onUserNotJoined();
    }
}
