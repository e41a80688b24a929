package com.belrazo.sdk.meet.impl;

import android.view.View;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;

/**
 * A host app's controller of one meet: registered under the meet id (kind
 * "MeetSessionController"), it holds what the host app allows in that meet and the host app's
 * hooks on the meet screen. A hook left null keeps the screen's built-in behaviour.
 */
public class MeetSessionControllerImpl {
    private final MeetSessionConfig meetSessionConfig = new MeetSessionConfig();
    private ActionListener<Void> addSharingFilesActionListener;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ApiCallback<View> onAudioButtonCreatedCallback;
    private ApiCallback<View> onSpeakerButtonCreatedCallback;
    private ActionListener<Void> switchToFloatingViewActionListener;
    private ActionListener<Void> endOrLeaveMeetActionListener;
    private ActionListener<Object> inviteMemberActionListener;

    public MeetSessionControllerImpl(String meetId) {
        ActionListenerManager.getInstance().put(meetId, "MeetSessionController", this);
    }

    public MeetSessionConfig getMeetSessionConfig() {
        return meetSessionConfig;
    }

    /**
     * The host app adds the files to share itself (instead of the screen's file picker).
     */
    public ActionListener<Void> getAddSharingFilesActionListener() {
        return addSharingFilesActionListener;
    }

    /**
     * Asked before adding files to share; the action goes on when the callback answers true.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    /**
     * Told the audio button once the meet screen made it.
     */
    public ApiCallback<View> getOnAudioButtonCreatedCallback() {
        return onAudioButtonCreatedCallback;
    }

    /**
     * Told the speaker button once the meet screen made it.
     */
    public ApiCallback<View> getOnSpeakerButtonCreatedCallback() {
        return onSpeakerButtonCreatedCallback;
    }

    /**
     * Told when the meet screen turns into the floating window.
     */
    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return switchToFloatingViewActionListener;
    }

    /**
     * The host app ends or leaves the meet itself (instead of the screen's end dialog).
     */
    public ActionListener<Void> getEndOrLeaveMeetActionListener() {
        return endOrLeaveMeetActionListener;
    }

    /**
     * The host app invites people itself (instead of the screen's invite sheet).
     */
    public ActionListener<Object> getInviteMemberActionListener() {
        return inviteMemberActionListener;
    }

    public void setAddSharingFilesActionListener(ActionListener<Void> listener) {
        addSharingFilesActionListener = listener;
    }

    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener) {
        twoFAActionListener = listener;
    }

    public void setOnAudioButtonCreatedCallback(ApiCallback<View> callback) {
        onAudioButtonCreatedCallback = callback;
    }

    public void setOnSpeakerButtonCreatedCallback(ApiCallback<View> callback) {
        onSpeakerButtonCreatedCallback = callback;
    }

    public void setSwitchToFloatingViewActionListener(ActionListener<Void> listener) {
        switchToFloatingViewActionListener = listener;
    }

    public void setEndOrLeaveMeetActionListener(ActionListener<Void> listener) {
        endOrLeaveMeetActionListener = listener;
    }

    public void setInviteMemberActionListener(ActionListener<Object> listener) {
        inviteMemberActionListener = listener;
    }
}
