/*
 * Drives the meet manager through the app's own setup path and checks a meet's life: starting,
 * inviting, reading dial-in numbers, ending, joining by key, joining as a guest and being refused.
 * setUp builds a fresh manager through startApp before each test, and tearDown's stopApp ends any
 * meet still running before cleaning up the app's managers. The manager answers through callbacks
 * posted to the main looper, so each call is followed by idle() before its Done holder or listener
 * array is read. The Listener base fails the test on any error, so only tests that expect an error
 * override onError5.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.MeetScreens.Done;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * H1: the meet manager the app sets up (BinderAppManager.initialize -> LiveMeetManager.init) starts
 * an instant meet, invites, reads the dial-in numbers and ends it; joins a running meet by its id;
 * joins as a guest; and refuses a second meet while one runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetManagerTest {
    /**
     * Set in setUp from startApp, so each test works on the singleton the app's own initialization
     * produced.
     */
    private LiveMeetManager manager;

    /** The app's managers as the app sets them up (BinderAppManager.initialize -> LiveMeetManager.init); the meet manager. */
    public static LiveMeetManager startApp() {
        Application app = RuntimeEnvironment.getApplication();
        BinderAppManager appManager = BinderAppManager.getInstance();
        appManager.setApplication(app);
        appManager.setBizServerFactory(new SDKBizServerFactory(app.getString(R.string.moxo_base_domain)));
        appManager.initialize();
        appManager.initInternalSdk(null);
        // Confirms that initialization alone created the singleton the tests then use.
        assertNotNull(LiveMeetManager.getInstance());
        return LiveMeetManager.getInstance();
    }

    /** Ends the meet a test left running, and the app's client. */
    public static void stopApp() {
        // Guarded so a test that ended its meet, or never started one, goes straight to cleanup;
        // the null callback means nothing waits on the end, so idle() drains it before cleanup
        // runs.
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            idle();
        }
        BinderAppManager.getInstance().cleanup(true);
    }

    @Before
    public void setUp() {
        manager = startApp();
    }

    @After
    public void tearDown() {
        stopApp();
    }

    /**
     * Runs every task queued on the main looper, which is where the manager's completions and
     * listener calls arrive.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsAnInstantMeetInvitesReadsDialInNumbersAndEndsIt() {
        MeetScreens.signIn("alice@example.com", "alice-pass");
        String meetId = MeetScreens.startMeet("Weekly sync");
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(meetId, manager.getMeetId());
        assertTrue(LiveMeetManager.isCurrentSession(meetId));
        assertTrue(manager.isHost());
        RosterParticipant me = manager.getMyRoster();
        assertNotNull(me);
        assertEquals("user-1", me.getUserId());

        // Done records completion (and a value, when there is one); it is read only after idle()
        // has delivered the result.
        Done<Void> invited = new Done<>();
        manager.inviteToMeet3(null, Collections.singletonList("dave@example.com"), Arrays.asList("user-2"), null, null,
                null, "Join us", invited);
        idle();
        assertTrue(invited.completed);

        Done<List<MeetFile>> numbers = new Done<>();
        manager.getMeetTelConf(meetId, numbers);
        idle();
        // Two dial-in entries come back, the first flagged as the default.
        assertEquals(2, numbers.value.size());
        assertEquals("+1 555 0100 900", numbers.value.get(0).getNumber());
        assertTrue(numbers.value.get(0).isDefault());
        assertEquals("United Kingdom", numbers.value.get(1).getLabel());

        Done<Void> ended = new Done<>();
        manager.leaveOrEndMeet(true, ended);
        idle();
        assertTrue(ended.completed);
        assertFalse(LiveMeetManager.isMeetInProgress());
        // Once the meet has ended, the meet id reads as an empty string rather than null.
        assertEquals("", manager.getMeetId());
    }

    @Test
    public void joinsARunningMeetByItsId() {
        MeetScreens.signIn("alice@example.com", "alice-pass");
        String meetKey = MeetScreens.runningMeet("Design review");
        // A one-element array lets the anonymous listener hand the session id back to the test
        // body.
        final String[] joined = new String[1];
        manager.joinMeet(meetKey, new Listener() {
            @Override
            public void onJoinCompleted(String sessionId) {
                joined[0] = sessionId;
            }
        }, null);
        idle();

        // A join by key reports that same key as its session id.
        assertEquals(meetKey, joined[0]);
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(meetKey, manager.getMeetId());
        // Only the joining user appears among the participants.
        assertEquals(1, manager.getParticipants().size());
    }

    @Test
    public void joinsAsAGuestUnderTheGivenName() {
        MeetScreens.signIn("alice@example.com", "alice-pass");
        String meetKey = MeetScreens.runningMeet("Design review");
        Done<String> guest = new Done<>();
        // The guest join is tried only after the session manager has produced an anonymous user.
        SessionManager.getInstance().getAnonymousUser(guest);
        idle();
        assertNotNull(guest.value);

        final String[] joined = new String[1];
        manager.joinSessionAsAnonymous(meetKey, "Grace Guest", "grace@example.com", null, new Listener() {
            @Override
            public void onJoinCompleted(String sessionId) {
                joined[0] = sessionId;
            }
        });
        idle();

        assertEquals(meetKey, joined[0]);
        assertEquals("Grace Guest", manager.getMyRoster().getRawName());
    }

    @Test
    public void refusesASecondMeetWhileOneRunsAndAnUnknownMeetId() {
        MeetScreens.signIn("alice@example.com", "alice-pass");
        final int[] error = new int[1];
        // "123" names no running meet: the join fails with 404 through onError5, and no meet is
        // left in progress.
        manager.joinMeet("123", new Listener() {
            @Override
            public void onError5(int errorCode, String message) {
                error[0] = errorCode;
            }
        }, null);
        idle();
        assertEquals(404, error[0]);
        assertFalse(LiveMeetManager.isMeetInProgress());

        String meetKey = MeetScreens.runningMeet("Design review");
        // The plain Listener makes any join error fail the test here.
        manager.joinMeet(meetKey, new Listener(), null);
        idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // A second join while a meet runs is refused with 258; no idle() comes before the check,
        // so the refusal is already recorded when the call returns.
        manager.joinSessionAsAnonymous(meetKey, "Again", null, null, new Listener() {
            @Override
            public void onError5(int errorCode, String message) {
                error[0] = errorCode;
            }
        });
        assertEquals(258, error[0]);
    }

    /** A join listener that fails the test on errors it does not expect. */
    public static class Listener implements LiveMeetManager.JoinListener {
        @Override
        public void onError5(int errorCode, String message) {
            // Carries the code and message into the failure, so an unexpected error stops the test
            // at the callback that reported it.
            throw new AssertionError(errorCode + " " + message);
        }

        /**
         * Status updates are ignored; only completion and errors matter to these tests.
         */
        @Override
        public void onJoinStatus(LiveMeetManager.JoinStatus status) {
        }

        @Override
        public void onJoinCompleted(String meetId) {
        }
    }
}
