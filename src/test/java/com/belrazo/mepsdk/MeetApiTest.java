/*
 * Tests the meet calls the host makes on MEPClient and MepClientInternal, run under Robolectric
 * with users linked through the HostApp rule. Most tests first have bob start a meet and sign out
 * via bobsMeet, then link alice (or nobody, for the guest), call the facade, run the looper with
 * HostApp.idle or HostApp.until, and check the callback Result, LiveMeetManager's current meet and
 * the next started Intent. LiveMeetManager is reached through static calls, so a meet left running
 * would carry into the next test; the After method ends it.
 */
package com.belrazo.mepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B4: the host joins a meet through the facade (by id, with or without a password, as a guest),
 * asks whether a ringing meet can be accepted, and shows a meet's card.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetApiTest {
    @Rule
    public HostApp host = new HostApp();

    @After
    public void leaveTheMeet() {
        // Guarded so that tests which never started a meet, or were refused, skip leaveOrEndMeet;
        // the idle that follows lets the leave finish before the next test runs.
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            HostApp.idle();
        }
    }

    /** Bob runs a meet (started and left: it goes on); its id. */
    private String bobsMeet(String topic) {
        host.link("bob@example.com", "bob-pass");
        // Starts a meet with this topic as the linked bob and returns its key; per the method's
        // doc the meet keeps going after bob leaves, so alice can later join it.
        String meetKey = new MeetScreens().runningMeet(topic);
        host.unlink();
        // The loop body is empty because each nextStarted call takes one started Intent; draining
        // them all means a test's later nextStarted sees only the screens its own call opened.
        while (HostApp.nextStarted() != null) {
            // the screens bob's run and sign-out opened (the app's start screen)
        }
        return meetKey;
    }

    private static UserBinder meet(String meetKey) {
        MeetScreens.Done<UserBinder> found = new MeetScreens.Done<>();
        // queryMeet answers into the Done holder, which is only filled once the looper runs, hence
        // the idle before value is read.
        new BinderInteractorImpl().queryMeet(meetKey, found);
        HostApp.idle();
        assertNotNull(found.value);
        return found.value;
    }

    private static void assertMeetScreenOpened() {
        // Takes one started Intent; null means no screen was opened, otherwise it must target
        // LiveMeetActivity.
        Intent screen = HostApp.nextStarted();
        assertNotNull(screen);
        assertEquals(LiveMeetActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void joinMeetJoinsTheLinkedUserAndOpensTheMeetScreen() {
        String meetKey = bobsMeet("Standup");
        host.link("alice@example.com", "alice-pass");
        HostApp.Result<Void> joined = new HostApp.Result<>();
        // The second argument is the password; passing null still joins bob's meet.
        MEPClient.joinMeet(meetKey, null, joined);
        HostApp.idle();
        assertTrue(joined.done);
        assertEquals(null, joined.error);
        assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
        assertMeetScreenOpened();

        HostApp.Result<Void> again = new HostApp.Result<>();
        // Joining again while alice's meet runs is refused with MEPAnotherMeetInProgressError; no
        // idle comes before the check, so this refusal arrives synchronously. Result.error is a
        // boxed Integer, hence Integer.valueOf.
        MEPClient.joinMeetWithoutPassword(meetKey, again);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPAnotherMeetInProgressError.getErrorCode()), again.error);
    }

    @Test
    public void joiningAMeetThatDoesNotExistIsRefused() {
        host.link("alice@example.com", "alice-pass");
        HostApp.Result<Void> joined = new HostApp.Result<>();
        // An unknown id fails with MEPObjectNotFoundError and leaves no meet in progress.
        MEPClient.joinMeetWithoutPassword("no-such-meet", joined);
        HostApp.idle();
        assertEquals(Integer.valueOf(MEPErrorCode.MEPObjectNotFoundError.getErrorCode()), joined.error);
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void aGuestJoinsAnonymously() throws InterruptedException {
        String meetKey = bobsMeet("Open house");
        HostApp.Result<Void> joined = new HostApp.Result<>();
        // Joins as the named guest with no linked account, which is why isLinked stays false
        // afterwards.
        MEPClient.joinMeetAnonymously(meetKey, "Dave Guest", "dave@example.net", null, joined);
        // Waits on joined.done with HostApp.until rather than a single idle as in the other joins,
        // which is why the test throws InterruptedException.
        HostApp.until(() -> joined.done);
        assertTrue(joined.done);
        assertEquals(null, joined.error);
        assertFalse(MEPClient.isLinked());
        assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
        assertMeetScreenOpened();
    }

    @Test
    public void aRingingMeetCanBeAcceptedOnlineWithTheMicrophoneAndWhenNoOtherMeetRuns() {
        String meetKey = bobsMeet("Sync");
        host.link("alice@example.com", "alice-pass");
        UserBinder ringing = meet(meetKey);
        // With RECORD_AUDIO and CAMERA denied the ringing meet can't be accepted; granting both
        // makes canAcceptMeet true.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        assertFalse(MepClientInternal.canAcceptMeet(ringing));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        assertTrue(MepClientInternal.canAcceptMeet(ringing));

        // A null callback is allowed here; the outcome is read from LiveMeetManager, and once a
        // meet runs canAcceptMeet turns false again.
        MEPClient.joinMeetWithoutPassword(meetKey, null);
        HostApp.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertFalse(MepClientInternal.canAcceptMeet(ringing));
    }

    @Test
    public void theMeetCardHandsTheJoinOfAMeetTheUserIsNotInToTheHost() {
        String meetKey = bobsMeet("Board meeting");
        host.link("alice@example.com", "alice-pass");
        UserBinder card = meet(meetKey);
        // A one-element array lets the lambda record what the card hands over, since a captured
        // local must be effectively final.
        final Object[] handed = {null};
        Fragment fragment = MepClientInternal.createMeetFragment(card, (view, data) -> handed[0] = data);
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.setTheme(R.style.AppTheme);
        // commitNow adds the fragment synchronously, so its views can be looked up right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        HostApp.idle();
        assertEquals("Board meeting", ((TextView) activity.findViewById(R.id.tv_meet_title)).getText().toString());

        // For a meet alice is not in, this button gives the meet's UserBinder to the host's
        // listener instead of joining: no meet starts and no screen opens.
        activity.findViewById(R.id.btn_action_2).performClick();
        HostApp.idle();
        assertTrue(handed[0] instanceof UserBinder);
        assertEquals(meetKey, ((UserBinder) handed[0]).getMeetSessionKey());
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertSame(null, HostApp.nextStarted());
    }
}
