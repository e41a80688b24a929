package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

/**
 * Joins a meet from the waiting room: by meet id as the signed-in user, or as a guest with a
 * display name. A personal room whose host is not in yet answers WAITING: the host has been
 * notified and the guest waits; the join completes once the host lets them in.
 */
public class WaitingRoomPresenterImpl implements WaitingRoomPresenter {
    private static final String TAG = "WaitingRoomPresenterImpl";

    private WaitingRoomView view;
    private Board binderObject;
    private boolean waitingToBeLetIn;

    @Override
    public void initialize(Board binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void attachView(WaitingRoomView view) {
        this.view = view;
        waitingToBeLetIn = LiveMeetManager.isWaitingToBeLetIn();
        MeetEventBus.register(this);
        if (binderObject != null && LiveMeetManager.isMeetInProgress() && !waitingToBeLetIn) {
            // the room reopened from its minimized window after the host let the user in
            view.joinMeetNow();
        }
    }

    /**
     * The host let the user in (their own roster no longer waits): the meet screen opens. The host
     * denied them (their own roster left the meet): they are told the meet is locked, and leave.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent event) {
        if (event.getCode() == 1026 && waitingToBeLetIn && !LiveMeetManager.isWaitingToBeLetIn() && view != null) {
            waitingToBeLetIn = false;
            view.joinMeetNow();
        } else if (event.getCode() == 1027 && waitingToBeLetIn && event.entity.isMyself() && view != null) {
            waitingToBeLetIn = false;
            leaveWaitingRoom();
            view.showJoinError(403, null);
            view.finishActivity();
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
        MeetEventBus.unregister(this);
    }

    @Override
    public void leaveWaitingRoom() {
        Log.i(TAG, "leaveWaitingRoom");
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.w(TAG, "leaveWaitingRoom: code={}", error.getCode());
                }
            });
        }
    }

    @Override
    public void joinAnonymously(String sessionCode) {
        joinWithName(null, sessionCode);
    }

    @Override
    public void joinWithName(String name, String sessionCode) {
        Log.i(TAG, "joinWithName: sessionCode={}", sessionCode);
        LiveMeetManager.getInstance().joinSessionAsAnonymous(sessionCode, name, null, null, new Listener(sessionCode));
    }

    @Override
    public void joinWithBinderObject(String sessionCode, Board binderObject, String name) {
        this.binderObject = binderObject;
        joinWithName(name, sessionCode);
    }

    @Override
    public void joinWithSessionCode(String sessionCode) {
        Log.i(TAG, "joinWithSessionCode: {}", sessionCode);
        LiveMeetManager.getInstance().joinMeet(sessionCode, new Listener(sessionCode), null);
    }

    private class Listener implements LiveMeetManager.JoinListener {
        private final String sessionCode;

        Listener(String sessionCode) {
            this.sessionCode = sessionCode;
        }

        @Override
        public void onError5(int errorCode, String message) {
            Log.w(TAG, "join failed: code={}, message={}", errorCode, message);
            if (view != null) {
                view.showJoinError(errorCode, message);
            }
        }

        @Override
        public void onJoinStatus(LiveMeetManager.JoinStatus status) {
            if (status == LiveMeetManager.JoinStatus.WAITING && view != null) {
                waitingToBeLetIn = true;
                Board board = binderObject != null ? binderObject : LiveMeetManager.getInstance().getBinder();
                if (board != null) {
                    view.showHostNotified(board, sessionCode);
                }
            } else if (status == LiveMeetManager.JoinStatus.HOST_NOT_AVAILABLE && view != null) {
                view.onRetryRequested();
            }
        }

        @Override
        public void onJoinCompleted(String meetId) {
            if (view != null) {
                view.joinMeetNow();
            }
        }
    }
}
