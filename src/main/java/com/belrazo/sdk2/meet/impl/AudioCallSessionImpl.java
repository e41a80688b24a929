/*
 * Tracks one in-app call over a live meet and drives its CallState from three sources: meet event
 * bus codes, a meet status subscription made only while ringing, and the caller's own hangup. The
 * constructor decides the starting state and the subscriptions. end() is the single teardown point
 * and is guarded, so repeated end signals unregister and notify only once. State changes go
 * through the parent's setCallState, which drops repeats and informs the event listener.
 */
package com.belrazo.sdk2.meet.impl;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

/**
 * A call made in the app: a meet with one peer. It rings (CONNECTING) until the peer joins the
 * meet (CONNECTED); it ends when the meet ends or is hung up. A call joined without a peer (the
 * callee's side) is connected from the start. While it rings, the server tells of the callee's decline
 * (DECLINED) or of a ring nobody answered (NO_ANSWER, and the call is hung up); a call ended while it
 * rings is canceled (CANCELED).
 */
public class AudioCallSessionImpl extends CallSessionImpl implements MeetStatusInteractor.MeetStatusListener {
    private static final String TAG = "AudioCallSession";

    private final User peer;
    private final Meet meet;
    private final MeetSession meetSession;
    private MeetStatusInteractor joinStatus;
    private boolean ended;

    public AudioCallSessionImpl(User peer, Meet meet, MeetSession meetSession) {
        this.peer = peer;
        this.meet = meet;
        this.meetSession = meetSession;
        // Ringing only when there is a peer who is not already a participant. A callee joining
        // with a null peer, or a caller whose peer already sits in the roster, starts CONNECTED.
        this.callState = peer != null && !isPeerInMeet() ? CallState.CONNECTING : CallState.CONNECTED;
        MeetEventBus.register(this);
        // The status callbacks onUserDeclined and onUserNotJoined produce DECLINED and NO_ANSWER.
        // The subscription is made only for a ringing call with a meet, and end() cleans it up.
        if (callState == CallState.CONNECTING && meet != null) {
            joinStatus = new MeetStatusInteractorImpl();
            joinStatus.bind(meet.getId(), this);
            joinStatus.subscribe();
        }
    }

    private boolean isPeerInMeet() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        if (manager == null || manager.getParticipants() == null) {
            return false;
        }
        for (Object p : manager.getParticipants()) {
            // The cast assumes every manager participant is a RosterParticipant.
            if (isPeer((RosterParticipant) p)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPeer(RosterParticipant participant) {
        // Matches by user id only. A peer without a user id never matches, so such a call cannot
        // leave CONNECTING through roster events.
        return peer != null && participant != null && peer.getUserId() != null
                && peer.getUserId().equals(participant.getUserId());
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    @Override
    public User getPeer() {
        return peer;
    }

    @Override
    public void hangup(final ApiCallback<String> callback) {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // end() runs only after the manager confirms the leave; on failure the state and
                // the bus registration stay as they were.
                end();
                if (callback != null) {
                    callback.onCompleted(meet != null ? meet.getId() : null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void sendDtmfCode(char code) {
        LiveMeetManager.getInstance().sendDtmf(code);
    }

    /**
     * Turns the call into an ordinary meet (others can be invited).
     */
    @Override
    public void switchToMeet() {
        LiveSessionInteractor liveSession = LiveMeetManager.getInstance().getMeetSession() == null ? null
                : LiveMeetManager.getInstance().getMeetSession().getLiveSession();
        if (liveSession == null) {
            return;
        }
        liveSession.switchToMeet2(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (eventListener != null) {
                    eventListener.onMeetStarted(AudioCallSessionImpl.this, meetSession);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "switchToMeet failed {} {}", errorCode, errorMessage);
            }
        });
    }

    private void end() {
        // Makes end() idempotent: hangup completion, the peer's roster event and the session end
        // code can each reach it.
        if (ended) {
            return;
        }
        ended = true;
        MeetEventBus.unregister(this);
        if (joinStatus != null) {
            joinStatus.cleanup();
        }
        // one not answered yet was canceled; one nobody answered stays so
        setCallState(callState == CallState.CONNECTING ? CallState.CANCELED
                : callState == CallState.NO_ANSWER ? callState : CallState.ENDED);
        if (eventListener != null) {
            eventListener.onCallSessionEnded(this);
        }
    }

    @Override
    public void onUserDeclined() {
        // Only a ringing call can be declined; a decline arriving after CONNECTED is ignored.
        if (callState == CallState.CONNECTING) {
            setCallState(CallState.DECLINED);
        }
    }

    @Override
    public void onUserNotJoined() {
        if (callState == CallState.CONNECTING) {
            setCallState(CallState.NO_ANSWER);
            // Hangs up without a callback; its completion runs end(), which keeps NO_ANSWER rather
            // than turning it into CANCELED.
            hangup(null);
        }
    }

    /**
     * Left empty; the move to CONNECTED happens in onRosterEvent.
     */
    @Override
    public void onUserJoined() {
    }

    @Override
    public void onMeetEnded() {
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.EntityEvent event) {
        // Code 1025 for the peer sets CONNECTED from any state. Code 1027 for the peer ends the
        // call only when CONNECTED, so it is ignored while ringing.
        if (event.getCode() == 1025 && isPeer(event.entity)) {
            setCallState(CallState.CONNECTED);
        } else if (event.getCode() == 1027 && isPeer(event.entity) && callState == CallState.CONNECTED) {
            end();
        }
    }

    // after the meet screen: it stays open while the call is on, to read how the call ended
    @Subscribe(priority = -1)
    public void onSessionEvent(MeetEventBus.ValueEvent event) {
        // Code 257 ends the call; 264, 265 and 266 only forward to the listener and change no
        // state.
        switch (event.getCode()) {
            case 257:
                end();
                break;
            case 265:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnecting(this);
                }
                break;
            case 264:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnected(this);
                }
                break;
            case 266:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnectFailed(this);
                }
                break;
            default:
                break;
        }
    }
}
