package com.belrazo.mepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.host.log.LogLevel;

/**
 * The SDK facade as the host app uses it (B1, B2, B6): each test starts it as the Application
 * does (MEPClient.initialize, then setupDomain on the backend stand-in's web side) and ends it
 * as the app does (BinderAppManager.cleanup(true)).
 */
@RunWith(RobolectricTestRunner.class)
public class MEPClientTest {
    private BackendWebServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendWebServer.start();
        MEPClient.initialize(RuntimeEnvironment.getApplication());
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
    }

    @After
    public void tearDown() {
        BinderAppManager.getInstance().cleanup(true);
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Result<Void> link(String email, String password) {
        Result<Void> result = new Result<>();
        MepClientInternal.linkWithEmail2(email, password, null, false, result);
        idle();
        return result;
    }

    /**
     * B1: setupDomain rebuilds the SDK on the new server; setLogLevel drops lines below the level.
     */
    @Test
    public void setupDomainStartsTheSdkOnTheServerAndSetLogLevelFiltersTheLog() {
        assertEquals(server.getDomainUrl(), ChatClientDelegateImpl.getInstance().getBaseDomain());
        assertTrue(BinderAppManager.getInstance().isSdkInitialized());
        assertEquals(server.getDomainUrl(), BinderAppManager.getInstance().getBizServerFactory().getProvider().getDomainUrl());

        MEPClient.setLogLevel(LogLevel.WARN);
        Log.d("B1", "debug line");
        Log.w("B1", "warning line");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("B1");
        assertEquals(1, logs.size());
        assertEquals("warning line", logs.get(0).msg);
        MEPClient.setLogLevel(LogLevel.VERBOSE);
    }

    /**
     * B2: a wrong password is refused, the right one links; an empty token is an invalid account,
     * the user's own token links again; unlink and localUnlink sign the user out.
     */
    @Test
    public void linkWithEmailLinksTheUserAndUnlinkSignsOut() {
        Result<Void> refused = link("alice@example.com", "wrong");
        assertEquals(Integer.valueOf(401), refused.error);
        assertFalse(MEPClient.isLinked());

        Result<Void> linked = link("alice@example.com", "alice-pass");
        assertTrue(linked.done);
        assertNull(linked.error);
        assertTrue(MEPClient.isLinked());

        Result<Void> emptyToken = new Result<>();
        MEPClient.linkWithAccessToken("", emptyToken);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPInvalidAccountError.getErrorCode()), emptyToken.error);

        // A token of the signed-in user: the user is unlinked first, then linked with the token.
        final String[] token = {null};
        SessionManager.fetchAccessToken(new ResultCallback<String>() {
            @Override
            public void onCompleted(String result) {
                token[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        idle();
        Result<Void> byToken = new Result<>();
        MEPClient.linkWithAccessToken(token[0], byToken);
        idle();
        assertTrue(byToken.done);
        assertNull(byToken.error);
        assertTrue(MEPClient.isLinked());
        assertEquals("user-1", SessionManager.getInstance().getUserId());

        Result<Void> unlinked = new Result<>();
        MEPClient.unlink(unlinked);
        idle();
        assertTrue(unlinked.done);
        assertFalse(MEPClient.isLinked());

        link("bob@example.com", "bob-pass");
        Result<Void> localUnlinked = new Result<>();
        MEPClient.localUnlink(localUnlinked);
        idle();
        assertTrue(localUnlinked.done);
        assertFalse(MEPClient.isLinked());
    }

    /**
     * B6: the session times out once the user has been idle longer than the timeout; the expired
     * dialog hands Log In to the caller; with no meet running, a switch goes ahead at once; the
     * account of the domain logs out.
     */
    @Test
    public void sessionTimesOutWhenIdleAndTheHelpersReportIt() {
        link("alice@example.com", "alice-pass");
        long fortyDays = 40L * 24 * 3600 * 1000;
        MepClientInternal.updateLastActiveTime(System.currentTimeMillis() - fortyDays);
        assertTrue(MepClientInternal.isSessionTimedOut());
        MepClientInternal.updateLastActiveTime(System.currentTimeMillis());
        assertFalse(MepClientInternal.isSessionTimedOut());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        final int[] clicked = {0};
        AlertDialog dialog = MepClientInternal.showSessionExpiredDialog(activity, null,
                (d, which) -> clicked[0] = which, null);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);

        final AccountEntity account = new AccountEntity("account-1");
        final AccountEntity[] selected = {null};
        MepClientInternal.checkSwitchConditions(activity, account, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onAccountSelected(AccountEntity entity) {
                selected[0] = entity;
            }
        });
        assertSame(account, selected[0]);

        Result<Void> loggedOut = new Result<>();
        MepClientInternal.logoutAccount(ChatClientDelegateImpl.getInstance().getBaseDomain(), loggedOut);
        idle();
        assertTrue(loggedOut.done);
        assertNull(loggedOut.error);
        assertFalse(MEPClient.isLinked());
    }

    /**
     * Keeps what an ApiCallback was given.
     */
    static class Result<T> implements ApiCallback<T> {
        T value;
        Integer error;
        boolean done;

        @Override
        public void onCompleted(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            error = errorCode;
            done = true;
        }
    }
}
