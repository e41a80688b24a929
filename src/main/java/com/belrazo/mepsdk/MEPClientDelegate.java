package com.belrazo.mepsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient.StateListener;
import com.belrazo.isdk.ApiClient.UserState;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.TimeZoneUtil;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.TimeZone;

/**
 * Bridges SDK user state changes to the host app and holds the listeners the host app registers;
 * each getter may return null, so callers must check.
 */
public class MEPClientDelegate implements ClientDelegate, StateListener {
    private static final String TAG = "MEPClientDelegate";

    private DoneListener userLoggedOutListener;
    private CodeListener unreadCountListener;

    private ActionListener<ChatMember> removeChatMemberListener;
    private ActionListener<String> addChatMemberListener;
    private EventListener<Void> subscribeListener;
    private ChatUserListener callButtonListener;
    private ActionListener<Void> onLogoutButtonListener;
    private ChatUserListener accountListener;
    private EventListener<Context> meetLinkDetectedListener;
    private Action upgradeRequestListener;

    private ChatSequenceListener resendInvitationListener;
    /**
     * Last state passed to onUserStateChanged, null before the first call; both branches there
     * test transitions against it, not the new state alone.
     */
    private UserState userState;

    MEPClientDelegate() {
        // unread count receiver, created here and not kept
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(action)) {
                    // The listener is read when each broadcast arrives, so a listener set later
                    // still gets later counts.
                    if (unreadCountListener != null) {
                        // A broadcast without the count extra reports 0.
                        int unreadCount = intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0);
                        unreadCountListener.onCode(unreadCount);
                    }
                }
            }
        };
    }

    @Override
    public void setEventListener(DoneListener listener) {
        Log.i(TAG, "setOnUserLoggedOutListener: listener={}", listener);
        this.userLoggedOutListener = listener;
    }

    /**
     * Acts only on transitions. Logout handling runs only when going from a known non-NONE state
     * to NONE, so an initial NONE (previous null) reports no logout. Online handling runs once on
     * entering ONLINE from any other state, including null; a repeated ONLINE does nothing.
     */
    @Override
    public void onUserStateChanged(UserState state, int detailCode) {
        Log.d(TAG, "onUserStateChanged(), state={}, detailCode={}, currentState={}", state,
                detailCode, userState);
        // Fetched before the branches but used only when going online.
        BinderSession callback = MepClientInternal.getAccountCallback();
        if (state == UserState.NONE && userState != null && userState != UserState.NONE) {
            // preference cleanup.
            SharedPrefsUtils.removePreference(BinderAppManager.getAppContext(),
                    "register_uri");
            if (userLoggedOutListener != null) {
                userLoggedOutListener.onDone();
            }
            if (MepClientInternal.getErrorCallback() != null) {
                // The detailCode of this state change is passed on as the error code for the
                // logout.
                MepClientInternal.getErrorCallback().onErrorCode(detailCode);
            }
            // Last active time is reset to 0 on logout.
            MepClientInternal.updateLastActiveTime(0L);
        } else if (userState != UserState.ONLINE && state == UserState.ONLINE) {
            if (callback != null) {
                callback.onConnected();
            }
            // supported id of the current time zone
            String currentTimezone = TimeZone.getDefault().getID();
            String supportedTimeZoneId = TimeZoneUtil.getSupportedTimeZoneId(currentTimezone);
            if (!TextUtils.isEmpty(supportedTimeZoneId)) {
                SessionManager.getInstance().updateTimeZone(supportedTimeZoneId, null);
            }

            // Runs on every transition into ONLINE, after the time zone update is issued.
            AccountManager.getInstance().updateCurrentAccount();

            // An org without a paid subscription (canceled 200, expired 300) is reported to the
            // host, which shows the billing-expired sheet.
            CoreSdk.getInstance().getGroupManager().loadGroup(new ResultCallback<OrgEntity>() {
                @Override
                public void onCompleted(OrgEntity org) {
                    int status = org.getSubscriptionStatus();
                    if ((status == 200 || status == 300) && MepClientInternal.getErrorCallback() != null) {
                        MepClientInternal.getErrorCallback().onBillingExpired();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "loadGroup: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
        // Must stay after both branches: the next call compares against this value, and moving it
        // earlier would make every transition test see the new state.
        userState = state;
    }

    /**
     * Returns null when no listener is set.
     */
    public ActionListener<String> getAddChatMemberListener() {
        Log.d(TAG, "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    public ChatUserListener getCallButtonListener() {
        Log.d(TAG, "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    public ChatUserListener getAccountListener() {
        return accountListener;
    }

    ////////////////////////////////////////////////////
    //////////////////Chat//////////////////////////////
    ////////////////////////////////////////////////////
    private ChatViewListener chatOpenListener;

    public ChatViewListener getChatOpenListener() {
        Log.d(TAG, "getChatOpenListener: listener={}", chatOpenListener);
        return chatOpenListener;
    }

    ////////////////////////////////////////
    ////////////Meet////////////////////////
    ////////////////////////////////////////
    private ActionListener<Void> closeButtonListener;
    private ActionListener<Meet> editMeetListener;
    private ActionListener<Void> newChatButtonListener;
    private ActionListener<Meet> joinMeetListener;
    private ActionListener<Meet> viewMeetListener;

    public ActionListener<Void> getCloseButtonListener() {
        Log.d(TAG, "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    public ActionListener<Meet> getEditMeetListener() {
        Log.d(TAG, "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    public ActionListener<Meet> getJoinMeetListener() {
        Log.d(TAG, "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    /**
     * Get the listener for meet link detected.
     */
    public EventListener<Context> getMeetLinkDetectedListener() {
        Log.d(TAG, "getMeetLinkDetectedListener: listener={}", meetLinkDetectedListener);
        return meetLinkDetectedListener;
    }

    ////////////////////////////////////////
    ////////////New Chat////////////////////
    ////////////////////////////////////////
    public ActionListener<Void> getNewChatButtonListener() {
        Log.d(TAG, "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    public ActionListener<Void> getOnLogoutButtonListener() {
        Log.d(TAG, "getOnLogoutButtonListener: listener={}", onLogoutButtonListener);
        return onLogoutButtonListener;
    }

    public ActionListener<ChatMember> getRemoveChatMemberListener() {
        Log.d(TAG, "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }

    ////////////////////////////////////////
    ////////Resend Invitation///////////////
    ////////////////////////////////////////
    public ChatSequenceListener getResendInvitationListener() {
        Log.i(TAG, "getResendInvitationListener: listener={}", resendInvitationListener);
        return resendInvitationListener;
    }

    /**
     * Called only while this object is registered with an EventBus; only payload type 170 triggers
     * logout, other types are ignored.
     */
    @Subscribe
    public void onLogoutEvent(ActionPayload payload) {
        if (payload.getType() == 170) {
            CommonUiUtils.finishBinderActivities(null);
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ValueEvent valueEvent) {
        if (valueEvent.getCode() == 257) {
            // Copied to a local so the null check and the call use the same reference even if the
            // field changes in between.
            EventListener<Void> listener = subscribeListener;
            if (listener != null) {
                listener.onEvent(null);
            }
        }
    }

    public Action getUpgradeRequestListener() {
        Log.d(TAG, "getUpgradeRequestListener: listener={}", upgradeRequestListener);
        return upgradeRequestListener;
    }

    public ActionListener<Meet> getViewMeetListener() {
        Log.d(TAG, "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }

    /**
     * Set the listener for meet link detected.
     *
     * @param listener the listener for meet link detected
     */
    public void setOnMeetLinkDetectedListener(EventListener<Context> listener) {
        // Replaces any previous listener; passing null clears it.
        Log.i(TAG, "setOnMeetLinkDetectedListener: listener={}", listener);
        this.meetLinkDetectedListener = listener;
    }
}
