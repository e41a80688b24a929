package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.session.MeetSessionModel;

import java.util.List;
import java.util.Map;

/**
 * Contract for one live meet session: joining or creating it, its participants, pages and files,
 * and its status and roster callbacks.
 */
public interface LiveSessionInteractor {

    interface MediaStatusListener {

        /**
         * Called when a feature, such as screen sharing or page sharing, gets enabled.
         *
         * @param featureType the screen sharing or page sharing event.
         */
        void onFeatureStarted(MeetingSdk.FeatureType featureType);

        /**
         * Called when a feature gets disabled.
         *
         * @param featureType the screen sharing or page sharing event.
         */
        void onFeatureStopped(MeetingSdk.FeatureType featureType);
    }

    /**
     * Status and lifecycle callbacks for the session. The listener is handed in through init.
     */
    interface SessionListener {

        /**
         * Update the session status.
         *
         * @param status
         */
        void onSessionRecordStateChanged(int status);

        /**
         * A new message received from session.
         *
         * @param message
         */
        void onSessionKeyReceived(String message);

        /**
         * Update meet elapsed time.
         */
        void onSessionTimeElapsed(long seconds);

        /**
         * The callbacks below carry no arguments. Current values have to be read back through this
         * interface, for example getHost or getPresenter.
         */
        void onSessionUpdated();

        void onSessionReconnectingTimeout();

        void onSessionInfoChanged();

        void onSessionEnded();

        void onSessionReconnected();

        void onSessionExpired();

        void onSessionDisconnected();
    }

    /**
     * Passed to SaveFilesListener.onSaveFiles. The listener reports through handle whether the
     * files were saved.
     */
    interface SaveFilesHandler {

        /**
         * Indicates the file(s) is saved successful or not.
         *
         * @param successful
         */
        void handle(boolean successful);
    }

    interface SaveFilesListener {

        /**
         * Called to save the files with the given name.
         *
         * @param filename            the temp binder file/files name.
         * @param saveFilesHandler the save file handler,
         */
        void onSaveFiles(String filename, SaveFilesHandler saveFilesHandler);
    }

    /**
     * File events carry a BinderFile and page events carry a list of Page objects, so they are
     * reported through separate callbacks.
     */
    interface PageListener {

        /**
         * Receive the file added event.
         *
         * @param page the added binder file.
         */
        void onFileCreated(BinderFile page);

        /**
         * called when binder file updated.
         *
         * @param page the binder file
         */

        void onFileUpdated(BinderFile page);

        /**
         * Called when a binder file is removed.
         *
         * @param binderFile the binder file object.
         */
        void onFileDeleted(BinderFile binderFile);

        /**
         * Called when pages added with pages.
         *
         * @param pages the adding pages object.
         */
        void onPagesCreated(List<Page> pages);

        /**
         * Called when pages removed
         *
         * @param pages the removing pages object.
         */
        void onPagesDeleted(List<Page> pages);

        /**
         * Called when a file failed to convert, so its pages will not come.
         */
        void onPageListChanged();
    }

    /**
     * onRosterUpdated and onRosterCleared cover the whole roster. The other three callbacks carry
     * the single participant that changed.
     */
    interface RosterListener {

        /**
         * Called when onRoster updated
         *
         */
        void onPresenterChanged();

        /**
         * Called when onRoster cleared
         *
         */
        void onPresenterCleared();

        /**
         * Called when new participant added to the roster
         *
         * @param participant
         */
        void onRosterEnter(MeetingParticipant participant);

        /**
         * Called when old participant removed from the roster
         *
         * @param participant
         */
        void onRosterLeft(MeetingParticipant participant);

        /**
         * Called when roster of participant updated
         *
         * @param participant
         */
        void onRosterUpdate(MeetingParticipant participant);

        default void onHostChanged() {
            onPresenterCleared();
        }

        default void onParticipantJoined(MeetingParticipant participant) {
            onRosterEnter(participant);
        }

        default void onParticipantLeft(MeetingParticipant participant) {
            onRosterLeft(participant);
        }

        default void onParticipantUpdated(MeetingParticipant participant) {
            onRosterUpdate(participant);
        }
    }

    /**
     * Takes the client plus the listeners that session status and roster changes are reported to.
     */
    void init(ApiClient sdk, SessionListener session, RosterListener roster);

    String getMeetKey();

    void startMeet(MeetSessionModel.JoinOptions options, ResultCallback<String> callback);

    void joinMeet(String title, String topic, String address, String phoneNumber, ResultCallback<String> callback);

    boolean isHost();

    boolean isPresenter2();

    boolean isFlexible();

    void switchToMeet2(ResultCallback<Void> callback);

    void stopPageSharing(ResultCallback<Void> callback);

    void lockMeet(ResultCallback<Void> callback);

    void unlockMeet(ResultCallback<Void> callback);

    void deleteFiles2(List<BinderFile> files, ResultCallback<Void> callback);

    void leaveMeet(ResultCallback<Boolean> callback);

    void endMeet(ResultCallback<Boolean> callback);

    void reclaimHost(ResultCallback<Boolean> callback);

    void fetchRecordingUrl(ResultCallback<String> callback);

    String getBinderId();

    default String getSessionBinderId() {
        return getBinderId();
    }

    String getTopic();

    void logServerEvent(String title, String topic);

    boolean isChatStarted();

    void setPresenterTo(MeetingParticipant participant, ResultCallback<Boolean> callback);

    void setHostTo(MeetingParticipant participant, ResultCallback<Boolean> callback);

    MeetingParticipant getParticipantById(String userId);

    MeetingParticipant getParticipantByUid(long ssrc);

    MeetingParticipant getMyRoster();

    List<BinderFile> getFiles();

    List<EntityBase> getPages();

    int getRecordingStatus();

    MeetingParticipant getPresenterRoster();

    MeetingParticipant getHostRoster();

    List<MeetingParticipant> getParticipants();

    Page getSharingPage();

    Page getCurrentPage();

    Page getPageById(String pageId);

    void removeListener(PageListener listener);

    void setPageListener(PageListener listener);

    void setSaveFilesListener(SaveFilesListener listener);

    void setPreviewCallback(PreviewCallback callback);

    void setSelfAsPresenter(boolean mute, ResultCallback<Boolean> callback);

    boolean isMeetLocked();

    UserBinder getUserBoard();

    void setActivityListener(MediaStatusListener listener);

    void notifySaveFilesResult(boolean mute);

    boolean hasOtherPresenter();

    boolean hasActiveMedia();

    Board getBinder();

    boolean isScreenSharing();

    boolean isCoBrowsing();

    boolean isFilePresenting();

    /**
     * Sets several permission groups, each a list of users, in one call. userPermissions and
     * userId are passed alongside the group lists.
     */
    void inviteToMeet2(List<String> viewers, List<String> voiceOnly, List<String> muteOnly, List<String> annotateOnly, List<String> presentOnly, Map<String, List<String>> userPermissions, String userId, ResultCallback<Void> callback);

    void updateParticipant(RosterParticipant rosterParticipant, ResultCallback<Void> callback);

    void switchToPage(String id, ResultCallback<Void> callback);

    void retrievePages2(ResultCallback<List<EntityBase>> callback);

    boolean isOtherVideoStarted();

    void setVideoStatus2(String participant, int type, long timestamp, ResultCallback<Void> callback);

    boolean isMeetEndPassively();

    boolean isUCMeet();

    void cleanup();

}
