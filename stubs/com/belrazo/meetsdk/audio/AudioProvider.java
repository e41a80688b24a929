package com.belrazo.meetsdk.audio;

import android.content.Context;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.ApiClient;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.session.ComponentListener;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the VoIP audio engine of a meet (a media library, not rebuilt):
 * joining opens a local audio channel with its own stream id at once, mute states are
 * kept here and reported to the roster listener; no sound is captured or played.
 */
public class AudioProvider implements DeviceManager, ComponentListener {
    private static final String TAG = "AudioProvider";

    private final Context context;
    private LiveSessionInteractor interactor;
    private ConnectionListener connectionListener;
    private VoipLeftListener voipLeftListener;
    private VoipRosterListener rosterListener;
    private final Set<String> mutedPeers = new HashSet<>();
    private Long localSsrc;
    private boolean muted;
    private boolean joined;

    public AudioProvider(Context context) {
        this.context = context;
    }

    public void init(ApiClient apiClient, LiveSessionInteractor interactor) {
        this.interactor = interactor;
    }

    public void setVoipLeftListener(VoipLeftListener listener) {
        this.voipLeftListener = listener;
    }

    public void setRosterListener(VoipRosterListener listener) {
        this.rosterListener = listener;
    }

    public void join(VoipJoinOptions options, ConnectionListener listener, MeetCallback<Void> callback) {
        this.connectionListener = listener;
        this.muted = options != null && options.muted;
        this.localSsrc = (long) (new Random().nextInt(Integer.MAX_VALUE) + 1);
        this.joined = true;
        Log.i(TAG, "join muted={} ssrc={}", muted, localSsrc);
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (connectionListener != null) {
            connectionListener.onConnected(this);
        }
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        boolean wasJoined = joined;
        joined = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasJoined && voipLeftListener != null) {
            voipLeftListener.onVoipLeft(this);
        }
    }

    public void release() {
        joined = false;
        connectionListener = null;
        voipLeftListener = null;
        rosterListener = null;
    }

    /**
     * The VoIP state of a participant as this device knows it: this user's own mute state, or the
     * state set through mutePeer/unmutePeer; null when unknown (the roster's server flag counts).
     */
    public MeetingParticipant.VideoState getVoipState(String participantId) {
        if (!joined || interactor == null) {
            return null;
        }
        MeetingParticipant me = interactor.getMyRoster();
        if (me != null && me.getParticipantId() != null && me.getParticipantId().equals(participantId)) {
            return muted ? MeetingParticipant.VideoState.Mute : MeetingParticipant.VideoState.Unmute;
        }
        if (mutedPeers.contains(participantId)) {
            return MeetingParticipant.VideoState.Mute;
        }
        return null;
    }

    @Override
    public void mute(MeetCallback<Void> callback) {
        setMuted(true, callback);
    }

    @Override
    public void unmute(MeetCallback<Void> callback) {
        setMuted(false, callback);
    }

    private void setMuted(boolean mute, MeetCallback<Void> callback) {
        muted = mute;
        MeetingParticipant me = interactor != null ? interactor.getMyRoster() : null;
        if (joined && me != null && rosterListener != null) {
            AudioRoster roster = new AudioRoster();
            roster.rosterId = me.getParticipantId();
            roster.isMuted = mute;
            rosterListener.onRostersUpdated(Collections.singletonList(roster));
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public Long getLocalSsrc() {
        return localSsrc;
    }

    public void muteAll(MeetCallback<Boolean> callback) {
        if (interactor != null) {
            for (MeetingParticipant p : interactor.getParticipants()) {
                if (!p.isMyself()) {
                    setPeerMuted(p.getParticipantId(), true);
                }
            }
        }
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    public void mutePeer(String participantId, MeetCallback<Boolean> callback) {
        setPeerMuted(participantId, true);
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    public void unmutePeer(String participantId, MeetCallback<Boolean> callback) {
        setPeerMuted(participantId, false);
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    public void sendDtmf(char code, MeetCallback<Boolean> callback) {
        Log.i(TAG, "sendDtmf {}", code);
        if (callback != null) {
            callback.onCompleted(joined);
        }
    }

    private void setPeerMuted(String participantId, boolean mute) {
        if (participantId == null) {
            return;
        }
        if (mute) {
            mutedPeers.add(participantId);
        } else {
            mutedPeers.remove(participantId);
        }
        if (rosterListener != null) {
            AudioRoster roster = new AudioRoster();
            roster.rosterId = participantId;
            roster.isMuted = mute;
            rosterListener.onRostersUpdated(Collections.singletonList(roster));
        }
    }

    @Override
    public void onSessionReconnecting() {
        if (connectionListener != null) {
            connectionListener.onDisconnected(this);
        }
    }

    @Override
    public void onSessionReconnected() {
        if (connectionListener != null && joined) {
            connectionListener.onConnected(this);
        }
    }

    @Override
    public void onSessionEnded() {
        leave(null);
    }
}
