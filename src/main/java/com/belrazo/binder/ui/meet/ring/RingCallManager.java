/*
 * Holds, process-wide, the call that is currently ringing, and starts the ring screen for a meet.
 * Both start paths do nothing when ringCallEnabled is off in the meet settings. setLastRingCall
 * mirrors the call's session key into BinderNotificationManager as the current binder id, and
 * AbstractRingActivity.onDestroy clears it with null. The call type passed on is UC or NORMAL,
 * following the meet's isUCMeet flag.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.util.Log;

public class RingCallManager {

    private static final String TAG = "RingCallManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile RingCallManager INSTANCE;

    public enum CallType {
        NORMAL,
        UC
    }

    /**
     * volatile so readers on any thread see the latest value set by setLastRingCall.
     */
    private volatile EntityBase lastRingCall;

    private RingCallManager() {
        // private
    }

    /**
     * The lock is taken only while no instance exists. The second null check inside the lock stops
     * two racing threads from each creating one.
     */
    public static RingCallManager getInstance() {
        if (INSTANCE == null) { // Check for the first time
            synchronized (RingCallManager.class) { // Check for the second time.
                if (INSTANCE == null) { // if there is no instance available... create new one
                    INSTANCE = new RingCallManager();
                }
            }
        }
        return INSTANCE;
    }

    public EntityBase getLastRingCall() {
        return lastRingCall;
    }

    /**
     * A UserBinder gives its meet session key and a MeetBinderObject gives its session key. Any
     * other value, including null, clears the current binder id.
     */
    public void setLastRingCall(EntityBase meet) {
        Log.i(TAG, "setLastRingCall: meet={}", meet);
        lastRingCall = meet;
        if (meet instanceof UserBinder) {
            BinderNotificationManager.getInstance().setCurrentBinderId(((UserBinder) meet).getMeetSessionKey());
        } else if (meet instanceof MeetBinderObject) {
            BinderNotificationManager.getInstance().setCurrentBinderId(((MeetBinderObject) meet).getSessionKey());
        } else {
            BinderNotificationManager.getInstance().setCurrentBinderId(null);
        }
    }

    /**
     * Returns after a log when ringing is disabled, when meet is null, or when no account matches
     * userId. Otherwise it launches the ring screen with the account's object id and both flags.
     */
    public void startRingCall(MeetBinderObject meet, String userId, boolean autoAccept, boolean isFromNormalMia) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", userId, autoAccept, isFromNormalMia);
        if (!MeetSettingsHolder.getInstance().getSettings().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (meet == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }
        AccountInteractorImpl ai = new AccountInteractorImpl();
        EntityBase account = ai.findAccountByUserId(userId);
        if (account != null) {
            ActivityNavigator.navigateToRingWithAccount(BinderAppManager.getAppContext(), meet, account.getObjectId(),
                    meet.isUCMeet() ? CallType.UC : CallType.NORMAL, autoAccept, isFromNormalMia);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    public void startRingForBinder(UserBinder meet) {
        startRingForBinderWithOption(meet, false);
    }

    /**
     * Rings only for a non-null binder flagged as a meet that the current user does not own, so
     * the meet host is never rung.
     */
    public void startRingForBinderWithOption(UserBinder meet, boolean autoAccept) {
        if (!MeetSettingsHolder.getInstance().getSettings().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        if (meet != null && meet.isMeetFlag()) {
            if (meet.isOwner()) {
                Log.w(TAG, "startRing: you are meet host");
            } else {
                ActivityNavigator.navigateToRing(BinderAppManager.getAppContext(), meet,
                        meet.isUCMeet() ? CallType.UC : CallType.NORMAL, autoAccept);
            }
        } else {
            Log.w(TAG, "startRing: not a meet");
        }
    }
}
