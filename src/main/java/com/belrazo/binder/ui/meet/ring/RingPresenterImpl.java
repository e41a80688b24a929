/*
 * Presents an incoming or outgoing meet ring. initialize subscribes to the meet's status events
 * and lists binders, so the ring closes when the meet ends, when the user declines, or when the
 * meet binder is removed. attachView pushes the brand name and schedules a 30-second auto-dismiss.
 * acceptRing either joins the meet directly or, for a personal room, queries the meet and routes
 * to a waiting room, a room-user creation or a join. Every callback to the view is null-checked,
 * so events after detachView are dropped. initialize must run before acceptRing, and cleanup
 * releases all interactors and the handler.
 */
package com.belrazo.binder.ui.meet.ring;

import android.os.Handler;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.RoomUserInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.util.Log;

import java.util.List;

public class RingPresenterImpl implements RingPresenter,
        MeetStatusInteractor.MeetStatusListener,
        BinderInteractor2.BinderListener
{
    static final String TAG = "RingPresenterImpl";

    /**
     * Set by initialize. It decides the accept and dismiss branches and is compared against
     * binders removed in onBindersRemoved.
     */
    private UserBinder meetBinder;
    RingView view;

    private MeetStatusInteractor meetSubscriber;
    private BinderInteractor2 meetInteractor;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * that thread must have one, for example the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept so that cleanup can remove the pending auto-dismiss.
     */
    private Runnable dismissRunnable = null;

    RoomUserInteractor roomUsersInteractor;

    @Override
    public void initialize(UserBinder meet) {
        this.meetBinder = meet;

        meetSubscriber = new MeetStatusInteractorImpl();
        meetSubscriber.bind(meet.getMeetSessionKey(), this);
        meetSubscriber.subscribe();

        meetInteractor = new BinderInteractorImpl();
        meetInteractor.setListener(this);
        meetInteractor.listBinders(false, null);
    }

    @Override
    public boolean isUserCallAllowed() {
        return UserDisplayUtils.isSessionActive();
    }

    @Override
    public void onMeetEnded() {
        Log.i(TAG, "onMeetEnded()");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    @Override
    public void dismissRing(boolean finishUI) {
        Log.d(TAG, "dismiss: closeImmediately={}", finishUI);
        if (meetBinder != null && meetBinder.isUCMeet()) {
            Log.d(TAG, "dismiss: 1 on 1 call");
            BinderInteractorImpl bi = new BinderInteractorImpl();
            bi.dismissBinder(meetBinder, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "declineBinder: completed");
                }

                @Override
                public void onError(int error, String errorMsg) {
                    Log.e(TAG, "declineBinder: errorCode={}, message={}", error, errorMsg);
                }
            });
        }

        if (view != null && finishUI) {
            view.dismiss();
        }
    }

    @Override
    public void acceptRing(final String callerId) {
        if (meetBinder != null && meetBinder.getInnerBoard().isPersonalRoom()) {
            meetSubscriber.unsubscribe();
            new BinderInteractorImpl().queryMeet(callerId, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder ub) { Board meet = ub == null ? null : ub.getInnerBoard();
                    if (meet != null) {
                        if (meet.isLocked()) {
                            if (view != null) {
                                view.onMeetJoinRequest(meet);
                            }
                        } else {
                            checkRoomUsersAndJoin(meet, callerId);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        } else {
            joinMeet();
        }
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onUserDeclined() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onUserNotJoined() {
        Log.i(TAG, "onUserNotJoin()");
    }

    @Override
    public void cleanup() {
        if (meetSubscriber != null) {
            meetSubscriber.unsubscribe();
            meetSubscriber = null;
        }
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }

        if (roomUsersInteractor != null) {
            roomUsersInteractor.cleanup();
            roomUsersInteractor = null;
        }
    }

    @Override
    public boolean isPrivacyPushEnabled() {
        return CoreSdk.getInstance().getGroupManager().getGroup().hasPushPrivacy();
    }

    @Override
    public void onBindersAdded(List<UserBinder> binders) {

    }

    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        if (binders != null) {
            for(EntityBase binder : binders) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meetBinder);
                if (this.view != null && binder != null && binder.equals(meetBinder)) {
                    view.dismiss();
                    // only finish one by one
                    break;
                }
            }
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {

    }

    /**
     * Only a completed join reaches the view. Status updates are ignored and errors are only
     * logged.
     */
    final void joinMeet() {
        LiveMeetManager.getInstance().joinScheduledMeet(meetBinder, new LiveMeetManager.JoinListener() {
            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus joinStatus) {
            }

            @Override
            public void onError5(int errorCode, String errorMsg) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errorCode, errorMsg);
            }

            @Override
            public void onJoinCompleted(String meetId) {
                Log.i(TAG, "onMeetJoined: meetId={}", meetId);
                if (view != null) {
                    view.onMeetJoined();
                }
            }
        });
    }

    /**
     * With one or more participants in the roster, the meet is joined. With none, a room user is
     * created first and the meet is then opened with userId passed as the session code. The
     * interactor is kept in a field so that cleanup can release its subscription.
     */
    private void checkRoomUsersAndJoin(Board meet, String userId) {

        roomUsersInteractor = new RoomUserInteractor(meet);
        roomUsersInteractor.subscribeRoomUsers(new ResultCallback<List<RosterParticipant>>() {
            @Override
            public void onCompleted(List<RosterParticipant> rosterParticipants) {
                if(rosterParticipants != null && rosterParticipants.size() > 0) {
                    joinMeet();
                } else {
                    roomUsersInteractor.createRoomUser(null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            if(view != null) {
                                view.openBinderMeet(meet, userId);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, errorMsg);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void attachView(RingView view) {
        this.view = view;
        this.view.setBrandName(CoreSdk.getInstance().getGroupManager().getGroup().getOrgBrandName());
        handler.postDelayed(dismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (RingPresenterImpl.this.view != null) {
                    RingPresenterImpl.this.view.dismiss();
                }
            }
        }, 30 * 1000);
    }
}
