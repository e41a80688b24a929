package com.belrazo.binder.ui.meet;

import android.net.Uri;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.session.MeetSessionModel;

import java.util.List;

/**
 * Contract of a meeting presenter, with LiveMeetView as its view type. Methods named on* receive user
 * actions or session events; the rest query or change meeting state.
 */
public interface LiveMeetContract<T> extends Presenter<LiveMeetView, Void>  {

    void onBrowseStart();

    void onShareStart();

    void onStartMeet();

    void shareFiles(String id, List<BinderFile> files);

    boolean isRecording();

    void onHandRaise();

    void setMuted(boolean isMuted);

    void onJoin();

    void onFileSelected(Uri uri);

    void onMessageReceived(String title, String messageText);

    void onStopMeet();

    void onLeaveMeet();

    void onPageChange(MediaPickResult.VideoItem item);

    void onRefresh();

    void onShowParticipants();

    void onTitleChange(String meetTitle);

    /**
     * Reports its outcome through the callback rather than a return value.
     */
    void stopRecording(MeetCallback<Void> callback);

    void onResume();

    /**
     * check if participant view is visible
     * @return true if participant view is visible.
     */
    boolean isParticipantVisible();

    void onError6(String errorMessage);

    boolean isScreenSharing();

    boolean isAudioMuted();

    void onCleanup();

    void onSessionUpdate(AgentDevice device, FileEntry file);

    /**
     * Like stopRecording, reports its outcome through the callback.
     */
    void startRecording(MeetCallback<Void> meetCallback);

    void setLayoutMode(int i);

    MeetSessionModel.RecordingState getMeetState();

    void onVideoToggle();

    void onBackPressed();

    void setVideoEnabled(boolean enabled);

    void onNameChange(String displayName);

    boolean isLive();

    boolean isMyselfPresenter();

    void onReconnect();

    void onDocumentOpen(MediaPickResult.PhotoItem item, String string);

    void onPause();

    void onEvent(Object event);

    boolean isMuted();

    /** The user may use audio in this meet. */
    boolean isAudioAllowed();

    /** The user may use video in this meet. */
    boolean isVideoAllowed();

    UserBinder getMeetBinder();

    boolean isHost();

    boolean isPresenter();

    boolean isSharing();

    boolean isConnected();

    boolean isMeetLocked();

    RosterParticipant getCurrentUser();

    boolean isJoined();

    void onUserAction(String type, String userId);

    boolean isRecordingEnabled();
}
