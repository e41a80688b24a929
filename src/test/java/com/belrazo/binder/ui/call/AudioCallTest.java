package com.belrazo.binder.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * H7: a 1:1 audio call through the meet manager the app sets up (LiveMeetManager.startAudioCall ->
 * CallController -> a meet with audio): it rings until the peer joins, is connected while both are
 * in, and ends when hung up.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {
    private LiveMeetManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BinderAppManager appManager = BinderAppManager.getInstance();
        appManager.setApplication(app);
        appManager.setBizServerFactory(new SDKBizServerFactory(app.getString(R.string.moxo_base_domain)));
        appManager.initialize();
        appManager.initInternalSdk(null);
        manager = LiveMeetManager.getInstance();
        UserInteractor.getInstance().login("alice@example.com", null, "alice-pass", null, false, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorCode + " " + errorMessage);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        if (LiveMeetManager.isMeetInProgress()) {
            manager.leaveOrEndMeet(true, null);
            idle();
        }
        BinderAppManager.getInstance().cleanup(true);
    }

    /** Carol, the signed-in user's client (their relation in the user's lists). */
    private static UserImpl carol() {
        return new UserImpl(new User2("user-1", "relation-1"));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callsAPeerRingsUntilTheyJoinAndEndsOnHangUp() throws Exception {
        Result<CallSession> started = new Result<>();
        manager.startAudioCall(null, carol(), new AudioCallController.CallOptions(), started);
        idle();

        assertNull(started.errorCode);
        CallSession call = started.value;
        assertNotNull(call);
        assertEquals("user-3", call.getPeer().getUserId());
        assertTrue(LiveMeetManager.isMeetInProgress());
        String meetId = manager.getMeetId();
        assertEquals(meetId, call.getMeet().getId());
        assertEquals(CallState.CONNECTING, call.getCallState());

        MxBinderSdkCoreWrapper.peerJoinsMeet(meetId, "user-3", "Carol Client");
        idle();
        assertEquals(CallState.CONNECTED, call.getCallState());
        assertEquals(2, manager.getParticipants().size());

        Result<String> hungUp = new Result<>();
        call.hangup(hungUp);
        idle();
        assertEquals(meetId, hungUp.value);
        assertEquals(CallState.ENDED, call.getCallState());
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void aCallEndsWhenThePeerHangsUp() throws Exception {
        Result<CallSession> started = new Result<>();
        manager.startAudioCall(null, carol(), new AudioCallController.CallOptions(), started);
        idle();
        CallSession call = started.value;
        String meetId = manager.getMeetId();
        MxBinderSdkCoreWrapper.peerJoinsMeet(meetId, "user-3", "Carol Client");
        idle();
        assertEquals(CallState.CONNECTED, call.getCallState());

        MxBinderSdkCoreWrapper.peerLeavesMeet(meetId, "user-3");
        idle();
        assertEquals(CallState.ENDED, call.getCallState());
    }

    /** Keeps what a callback was given. */
    static class Result<T> implements ApiCallback<T> {
        T value;
        Integer errorCode;

        @Override
        public void onCompleted(T result) {
            value = result;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
        }
    }
}
