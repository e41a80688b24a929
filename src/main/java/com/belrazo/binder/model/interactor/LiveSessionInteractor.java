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
import com.belrazo.meetsdk.session.SessionConfig.JoinOptions;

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
        void onFeatureEnabled(MeetingSdk.FeatureType featureType);

        /**
         * Called when a feature gets disabled.
         *
         * @param featureType the screen sharing or page sharing event.
         */
        void onFeatureDisabled(MeetingSdk.FeatureType featureType);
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
        void onStatusChanged(int status);

        /**
         * A new message received from session.
         *
         * @param message
         */
        void onMessageReceived(String message);

        /**
         * Update meet elapsed time.
         */
        void onTimeUpdated(long seconds);

        /**
         * The callbacks below carry no arguments. Current values have to be read back through this
         * interface, for example getHost or getPresenter.
         */
        void onHostChanged();

        void onSessionTimeout();

        void onPresenterChanged();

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
        void onFileAdded(BinderFile page);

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
        void onFileRemoved(BinderFile binderFile);

        /**
         * Called when pages added with pages.
         *
         * @param pages the adding pages object.
         */
        void onPagesAdded(List<Page> pages);

        /**
         * Called when pages removed
         *
         * @param pages the removing pages object.
         */
        void onPagesRemoved(List<Page> pages);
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
        void onRosterUpdated();

        /**
         * Called when onRoster cleared
         *
         */
        void onRosterCleared();

        /**
         * Called when new participant added to the roster
         *
         * @param participant
         */
        void onParticipantAdded(MeetingParticipant participant);

        /**
         * Called when old participant removed from the roster
         *
         * @param participant
         */
        void onParticipantRemoved(MeetingParticipant participant);

        /**
         * Called when roster of participant updated
         *
         * @param participant
         */
        void onParticipantUpdated(MeetingParticipant participant);
    }

    /**
     * Takes the client plus the listeners that session status and roster changes are reported to.
     */
    void init(ApiClient sdk, SessionListener session, RosterListener roster);

    String getMeetId();

    void joinSession(JoinOptions options, ResultCallback<String> callback);

    void createSession(String title, String topic, String address, String phoneNumber, ResultCallback<String> callback);

    boolean isHost();

    boolean isPresenting();

    boolean isJoined();

    void startSession(ResultCallback<Void> callback);

    void stopSession(ResultCallback<Void> callback);

    void resetSession(ResultCallback<Void> callback);

    void leaveSession(ResultCallback<Void> callback);

    void saveFiles(List<BinderFile> files, ResultCallback<Void> callback);

    void checkSessionStatus(ResultCallback<Boolean> callback);

    void fetchHostStatus(ResultCallback<Boolean> callback);

    void fetchRecordingStatus(ResultCallback<Boolean> callback);

    void fetchSessionId(ResultCallback<String> callback);

    String getSessionId();

    String getSessionTitle();

    void updateSessionInfo(String title, String topic);

    boolean isRecordingActive();

    void setParticipantPresenter(MeetingParticipant participant, ResultCallback<Boolean> callback);

    void setParticipantRole(MeetingParticipant participant, ResultCallback<Boolean> callback);

    MeetingParticipant getParticipantById(String userId);

    MeetingParticipant getParticipantBySsrc(long ssrc);

    MeetingParticipant getLocalParticipant();

    List<BinderFile> getFiles();

    List<EntityBase> getEntities();

    int getParticipantCount();

    MeetingParticipant getPresenter();

    MeetingParticipant getHost();

    List<MeetingParticipant> getParticipants();

    Page getPage();

    Page getCurrentPage();

    Page getPageById(String pageId);

    void addPageListener(PageListener listener);

    void setPageListener(PageListener listener);

    void setSaveFilesListener(SaveFilesListener listener);

    void setPreviewCallback(PreviewCallback callback);

    void setMuted(boolean mute, ResultCallback<Boolean> callback);

    boolean isMuted();

    UserBinder getUserBinder();

    void setMediaStatusListener(MediaStatusListener listener);

    void setAudioMuted(boolean mute);

    boolean isSessionOwner();

    boolean isSessionRunning();

    Board getBoard();

    boolean isReady();

    boolean isInSession();

    boolean isConnected();

    /**
     * Sets several permission groups, each a list of users, in one call. userPermissions and
     * userId are passed alongside the group lists.
     */
    void updateSessionPermissions(List<String> viewers, List<String> voiceOnly, List<String> muteOnly, List<String> annotateOnly, List<String> presentOnly, Map<String, List<String>> userPermissions, String userId, ResultCallback<Void> callback);

    void updateRoster(RosterParticipant rosterParticipant, ResultCallback<Void> callback);

    void deleteFile(String id, ResultCallback<Void> callback);

    void fetchEntities(ResultCallback<List<EntityBase>> callback);

    boolean isVideoEnabled();

    void updateMeetStatus(String participant, int type, long timestamp, ResultCallback<Void> callback);

    boolean isLocked();

    boolean isUCMeet();

    void cleanup();

}
