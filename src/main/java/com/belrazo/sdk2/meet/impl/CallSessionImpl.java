package com.belrazo.sdk2.meet.impl;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;

import java.util.Collection;

/**
 * Base of a call session: its state, which it reports to the one event listener, and the phone
 * system call it belongs to (null for a call made in the app).
 */
public abstract class CallSessionImpl implements CallSession {

    protected CallState callState = CallState.INITIALIZED;
    protected EventListener eventListener;
    protected Call call;

    /**
     * The 1:1 conversation of the signed-in user with the user (null when there is none, or when
     * an existing one is not to be reused).
     */
    public static void checkPrivateChatExisting(final User user, boolean reuseExisting, final ResultCallback<UserBinder> callback) {
        if (!reuseExisting || user == null) {
            callback.onCompleted(null);
            return;
        }
        final BinderInteractorImpl binders = new BinderInteractorImpl();
        binders.listBinders(false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> result) {
                UserBinder found = null;
                if (result != null) {
                    for (UserBinder binder : result) {
                        Member peer = binder.isPrivateConversation() ? binder.getPeer() : null;
                        if (peer != null && user.getUserId() != null && user.getUserId().equals(peer.getUserId())) {
                            found = binder;
                            break;
                        }
                    }
                }
                binders.cleanup();
                callback.onCompleted(found);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                binders.cleanup();
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Records the state of a phone system call; an ended call is no longer the current one.
     */
    public static void updateCallStatus(Call call, CallState state, ApiCallback<Void> callback) {
        if (call != null && state != CallState.CONNECTING && state != CallState.CONNECTED
                && state != CallState.INITIALIZED && UcCallManager.getInstance().getCurrentCall() == call) {
            UcCallManager.getInstance().setCurrentCall(null, null);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public Call getCall() {
        return call;
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public boolean isInCall() {
        // a call declined or not answered is still on until it is hung up
        return callState == CallState.CONNECTING || callState == CallState.CONNECTED || callState == CallState.DECLINED
                || callState == CallState.NO_ANSWER;
    }

    @Override
    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    protected void setCallState(CallState state) {
        if (state == callState) {
            return;
        }
        callState = state;
        if (eventListener != null) {
            eventListener.onCallStateChanged(state);
        }
    }
}
