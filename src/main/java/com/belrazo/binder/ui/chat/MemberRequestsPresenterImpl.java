/*
 * Loads a board's member requests, pushes them to a MemberRequestsView, and writes approval
 * decisions back through a MemberRequestInteractorImpl. initialize must run first: it creates the
 * interactor, builds a Board holding only the binder's board id, registers as that board's binder
 * listener, and subscribes to the default EventBus. attachView then fetches the current requests,
 * and later additions and updates arrive through the listener callbacks while a view is attached.
 * Decisions are sent as status 20 or 30, and their results are only logged. cleanup releases the
 * interactor and unregisters from the EventBus.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemberRequestsPresenterImpl implements MemberRequestsPresenter, BinderInteractor3.BinderListener {
    private final static String TAG = "MemberRequestsPresenterImpl";
    private BinderInteractor3 interactor;
    private MemberRequestsView view;
    /**
     * Null until initialize; getBoard exposes it to the fragment, which reads the conversation
     * title from it.
     */
    private Board board = null;

    @Override
    public void initialize(UserBinderVO vo) {
        interactor = new MemberRequestInteractorImpl();
        UserBinder userBinder = vo.toUserBinder();
        // A fresh Board that carries only the board id from the UserBinderVO; no other board
        // fields are filled here.
        board = new Board();
        board.setObjectId(userBinder.getBoardId());
        interactor.addBinderListener(board, this);
        // Balanced by the unregister call in cleanup; from here on, type 153 events reach
        // subscribeEvents.
        EventBus.getDefault().register(this);
    }

    @Override
    public void approveInviteRequest(Feed feed) {
        // Without initialize, or after cleanup, the interactor is null and the request is dropped.
        if (null != interactor) {
            // status 20: approved
            interactor.setBinderStatus(feed, 20, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void denyInviteRequest(Feed feed) {
        if (null != interactor) {
            // status 30: rejected
            interactor.setBinderStatus(feed, 30, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onBindersAdded2(List<Feed> items) {
        if (null != view) {
            view.addItems(items);
        }
    }

    @Override
    public void onBindersUpdated2(List<Feed> items) {
        if (null != view) {
            view.refreshItems(items);
        }
    }

    @Override
    public void onBindersDeleted(List<Feed> items) {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void attachView(MemberRequestsView view) {
        this.view = view;
        if (null != interactor) {
            interactor.getBinders(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> entity) {
                    Log.i(TAG, "subscribePendingInvites(), completed");

                    if (null != MemberRequestsPresenterImpl.this.view && null != entity) {
                        // Copies the Collection into a new ArrayList, because the view takes a
                        // List.
                        MemberRequestsPresenterImpl.this.view.setListItems(new ArrayList<>(entity));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMsg);

                }
            });
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public Board getBoard() {
        return board;
    }

    @Override
    public void denyAllRequests(List<Feed> feedList) {
        Log.i(TAG, "denyAllRequests()");
        if (feedList != null) {
            for (Feed feed : feedList) {
                denyInviteRequest(feed);
            }
        }
    }

    @Override
    public void approveAllRequests(List<Feed> feedList) {
        Log.i(TAG, "approveAllRequests()");
        if (feedList != null) {
            for (Feed feed : feedList) {
                approveInviteRequest(feed);
            }
        }
    }

    @Override
    public void cleanup() {
        Log.i(TAG,"cleanup()");
        if (null != interactor) {
            interactor.cleanup();
            interactor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void subscribeEvents(ActionPayload event) {
        switch (event.getType()) {
            case 153: {
                Member member = (Member) event.getData();
                if (null != member) {
                    if (!member.isRemoved() && !member.isPending()) {
                        if (view != null) {
                            view.close();
                        }
                    }
                }
                break;

            }
            default:
                break;
        }
    }
}
