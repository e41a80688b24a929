/*
 * Call screen that shows, for the current CallSession, either a running duration or a status text
 * and reacts to each CallState with a message, a ringback change or finishing the screen. It takes
 * its meet and peer from CallSessionManager when created and hands that session to a
 * LiveMeetPresenter that is attached once the view exists. The duration is measured from
 * connectedTime, which onResume reads from the meet's join time, and it is refreshed by queuing
 * message 1004 one second later. Only the meet host hears ringback and sees the calling text;
 * call-state updates are ignored until the control container is attached.
 */
package com.belrazo.binder.ui.call.session;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

public class CallFragment extends AbsMeetFragment {
    private final static String TAG = CallFragment.class.getSimpleName();
    private Meet meet;
    private User peerUser;

    /**
     * The peer can also come from the fragment arguments under "call_peer_user"; with no arguments
     * the result is null.
     */
    private User getPeerUser() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_peer_user");
    }

    /**
     * The duration is shown only while the session reports CONNECTED, not merely when a join time
     * is known.
     */
    private boolean isCallConnected() {
        CallSession session = CallSessionManager.getInstance().getSession();
        return session != null
                && session.getCallState() == CallState.CONNECTED;
    }

    @Override
    protected void onMeetConnected() {
        if (isControlContainerAttached()) {
            // Elapsed seconds come from connectedTime in milliseconds: joined 125000 ms ago gives
            // 125 s, which formatElapsedTime shows as "02:05". Until then the status text is shown
            // instead.
            if (connectedTime > 0 && isCallConnected()) {
                durationText.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / 1000));
                durationText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
            } else {
                durationText.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
            }
        } else {
            // Without the control container the compact meet info line shows the duration, and is
            // hidden when not connected.
            if (meetInfoTimeText != null) {
                if (connectedTime > 0 && isCallConnected()) {
                    meetInfoTimeText.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / 1000));
                    meetInfoTimeText.setVisibility(View.VISIBLE);
                } else {
                    meetInfoTimeText.setVisibility(View.GONE);
                }
            }
        }
        if (handler != null) {
            // Queues message 1004 (arg1 1004) one second later, the same message onResume queues.
            Message message = handler.obtainMessage(1004, 1004, 0);
            handler.sendMessageDelayed(message, DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected void onCallStateUpdated(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // Without an activity or the control container, there are no views to update, so the state
        // is dropped.
        if (getActivity() == null || !isControlContainerAttached()) {
            return;
        }
        boolean isHost = false;
        if (meet != null) {
            User host = meet.getHost();
            // Only the host of the meet is treated as the caller: it gets the failure alert, the
            // ringback and the calling text below.
            isHost = host != null && host.isMyself();
        }
        if (state != null) {
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;
                case FAILED:
                    if (statusText != null) {
                        statusText.setText(R.string.Call_failed);
                    }
                    // The host must dismiss an alert before the screen finishes with 0; other
                    // users finish right away with 2000 as the second argument.
                    if (isHost) {
                        MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                                BinderAppManager.getLocalizedString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.AlertCallback() {
                                    @Override
                                    public void onDismiss() {
                                        finishWithResult(0, 0);
                                    }
                                });
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                case CANCELED:
                    if (statusText != null) {
                        statusText.setText(R.string.UC_Call_canceled);
                    }
                    finishWithResult(0, 2000);
                    break;
                case NO_ANSWER:
                    if (statusText != null) {
                        statusText.setText(R.string.No_Response);
                    }
                    // With files still to save and the meet feature flags ready, the screen stays
                    // open and only the ringback stops; otherwise it finishes.
                    if (LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureFlags.isReady()) {
                        releaseRingback();
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                case ENDED:
                    // Resetting connectedTime stops the duration from being shown on the next
                    // refresh.
                    connectedTime = 0;
                    if (statusText != null) {
                        statusText.setText(R.string.UC_Call_ended);
                    }
                    finishWithResult(0, 2000);
                    break;
                case DECLINED:
                    // Unlike ENDED, a decline only updates the text and stops the ringback; the
                    // screen stays until the caller ends the call.
                    connectedTime = 0;
                    if (statusText != null) {
                        statusText.setText(R.string.Call_declined);
                    }
                    releaseRingback();
                    break;
                default:
                    super.onCallStateUpdated(state);
                    break;
            }
        }
        boolean isConnected = state == CallState.CONNECTED;
        if (isHost) {
            // A null state on the host means the call is still being placed, so the calling text
            // is shown and the ringback starts.
            if (state == null) {
                statusText.setText(R.string.Calling_);
                startRingback();
            }
            // On connect the host stops the ringback and shows the meeting id.
            if (isConnected) {
                releaseRingback();
                showMeetingId();
            }
        }
    }

    @Override
    public void showParticipantCount() {
        super.showParticipantCount();

        // Once the participant count is shown, the ringback is stopped.
        releaseRingback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not initialized yet, the method returns early, so meet, peerUser and
        // meetView stay unset.
        if (!BinderAppManager.isInitialized()) {
            return;
        }
        CallSession session = CallSessionManager.getInstance().getSession();
        if (session != null) {
            this.meet = session.getMeet();
            this.peerUser = session.getPeer();
            // When the session has no peer, as on a joined call, the peer passed in the arguments
            // is used.
            if (this.peerUser == null) {
                this.peerUser = getPeerUser();
            }
        }
        meetView = new LiveMeetPresenter(session);
        meetView.initialize(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        if (handler != null && this.meet != null) {
            // connectedTime is refreshed from the join time before the first duration update is
            // queued; this happens only once a meet is known.
            connectedTime = LiveMeetManager.getInstance().getJoinTime();
            Message message = handler.obtainMessage(1004, 1004, 0);
            handler.sendMessageDelayed(message, DateUtils.SECOND_IN_MILLIS);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();

        // For example, with three participants, or when not in a call, the participant count is
        // shown instead of the call panel.
        if ((participants != null && participants.size() > 2) || !LiveMeetManager.getInstance().isInCall()) {
            super.showParticipantCount();
        } else if (DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.meet_control_container) == null) {
            showCallPanel();
        }
        if (meetView != null) {
            meetView.attachView(this);
        }
    }

    @Override
    protected void onMeetFinishing() {
        // While still in a call the activity is kept open; it finishes only once the call is over.
        if (!LiveMeetManager.getInstance().isInCall()) {
            super.finishActivity();
        }
    }

}
