package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.RingPresenter;
import com.belrazo.binder.ui.meet.ring.RingView;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * Rings for a meet of another stored account: the ring screen shows that account's brand, a
 * decline goes to that account, and joining (after the switch) goes through joinMeet.
 */
public class MultiAccountRingPresenter implements RingPresenter {
    private static final String TAG = "MultiAccountRingPresenter";

    private final String accountId;
    private final MeetBinderObject meet;
    private RingView view;

    public MultiAccountRingPresenter(String accountId, MeetBinderObject meet) {
        this.accountId = accountId;
        this.meet = meet;
    }

    /**
     * Joins the meet as the account now current, with the audio the caller set up.
     */
    public static void joinMeet(String meetId, final ApiCallback<Void> callback) {
        LiveMeetManager.getInstance().joinMeet(meetId, new LiveMeetManager.JoinListener() {
            @Override
            public void onJoinCompleted(String joinedMeetId) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError5(int errorCode, String errorMessage) {
                Log.e(TAG, "joinMeet: errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus status) {
            }
        }, null);
    }

    private AccountEntity getAccount() {
        return new AccountInteractorImpl().findAccountById(accountId);
    }

    @Override
    public void initialize(UserBinder unused) {
    }

    @Override
    public void attachView(RingView view) {
        this.view = view;
        AccountEntity account = getAccount();
        if (account != null) {
            view.setBrandName(account.getBrandName());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean isUserCallAllowed() {
        return UserDisplayUtils.isSessionActive();
    }

    /**
     * The meet is declined for the ringing account; the result is only logged.
     */
    @Override
    public void dismissRing(boolean finishUI) {
        new AccountInteractorImpl().declineMeet(accountId, meet == null ? null : meet.getObjectId(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "declineMeet: completed");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "declineMeet: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        if (view != null && finishUI) {
            view.dismiss();
        }
    }

    /**
     * Accepting switches to the ringing account first, which the ring screen does; nothing to do
     * here.
     */
    @Override
    public void acceptRing(String userId) {
        Log.d(TAG, "acceptRing: userId={}", userId);
    }

    @Override
    public boolean isPrivacyPushEnabled() {
        AccountEntity account = getAccount();
        return account != null && account.hasPushPrivacy();
    }
}
