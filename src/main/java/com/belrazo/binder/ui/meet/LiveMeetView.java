/*
 * Declares the view contract for a live meeting screen: it receives camera, microphone, screen
 * share and recording toggles, participant and call-state changes, annotation setup, and many show
 * and hide requests for panels, dialogs and status messages. Because it extends BaseView and
 * ElapsedTimer.TimeListener, any implementation must also supply those callbacks, so elapsed-time
 * updates arrive through the same object. Only one member declares a checked exception, so chat
 * badge updates are the single path where callers must handle failure.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.util.ElapsedTimer;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.sdk2.meet.model.CallState;

public interface LiveMeetView extends BaseView, ElapsedTimer.TimeListener {

    void hideLoading();

    void setVideoEnabled(boolean enabled);

    void setVideoAndAudio(boolean isCamera,boolean isMicrophone);

    void updateControls(boolean isMicEnabled, boolean isVideoEnabled, boolean isStartScreenShare);

    void setScreenShareEnabled(final boolean enabled);

    void onHostChanged(boolean turn);

    void setAudioMuted(boolean muted);

    void setMicrophoneMuted(boolean mute);

    void setLocalVideoVisible(boolean visible);

    /**
     * The three participant callbacks receive only a MeetError result and no participant object.
     */
    void onParticipantJoined(MeetError code);

    void onParticipantLeft(MeetError code);

    void onParticipantUpdated(MeetError code);

    void setChatBadgeCount(int count);

    void setParticipantCount(int count);

    void setAnnotationMode(boolean isEnable, final RectF imageBound);

    void drawAnnotation(RectF imageBound, AnnotationType type, boolean isLive);

    void onCallStateChanged(CallState state);

    void showStatusText(final String text);

    void setRecordingState(MeetingSdk.SessionState state);

    void setRecordingButton(boolean isRecording);

    void showEndMeetingButton();

    void showMeetingClosed();

    void showJoining();

    void showPresenter(final RosterParticipant presenter);

    void showHost(RosterParticipant host);

    void showKnockIn(RosterParticipant guest);

    void hideToolbar();

    void showMeetingDetails(UserBinder binder, BinderFolder folder);

    void showConnecting();

    void showLeaveDialog();

    /**
     * The timeout is passed through as an int; the interface puts no unit or range on it.
     */
    void showJoinResult(String text, int timeout );

    void showPasscode(String password);

    void showMeetingId();

    void showParticipantCount();

    void showWarning(int duration, String text);

    void showInfo(int duration, String text);

    void showErrorCode(int error, String text);

    void showMeetingEnded();

    void showNetworkError();

    void showRecordingStarted();

    void showRecordingStopped();

    void showChatPanel();

    void showVideoGrid();

    void showMeetingTitle(String title);

    void showParticipantList();

    void showRecordingPanel();

    void showChatMessage(int duration, String text);

    void onJoinFailed();

    void dismissProgress();

    void showLoadingIndicator();

    void showCameraPreview();

    void showSettings();

    void showMenu();

    void showTitle(int duration, String title);

    void hideChatPanel();

    void hideRecordingIndicator();

    void refreshSharing();

    void showShareContent(Object content);

    void showAttachment(Object attachment);

    void showShareScreen();

    void showRetryButton();

    void showInviteLink(String link, String passcode);

    void setOrgId(String id);

    /**
     * Checked exception carrying only a message; being a static nested class, any implementation
     * can throw it without an outer instance.
     */
    public static class ChatBadgeException extends Exception{
        public ChatBadgeException(String msg){
            super(msg);
        }
    }

    /**
     * Unlike setChatBadgeCount, this variant declares ChatBadgeException, so every caller must
     * catch it or propagate it.
     */
    void setChatBadge(int count) throws ChatBadgeException;
}
