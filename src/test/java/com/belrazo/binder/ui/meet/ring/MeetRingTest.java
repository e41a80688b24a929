/*
 * Checks the ring screen for a meet someone else is running. Before each test bob signs in, starts
 * a meet and leaves it so it keeps running, then signs out; alice signs in and fetches that meet
 * as a UserBinder. ring() asks RingCallManager to ring for it, takes the activity intent that
 * produced and builds MeetRingActivity from it, and the tests press accept or decline on that
 * screen.
 */
package com.belrazo.binder.ui.meet.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * H8: the incoming ring of a meet bob runs: alice's ring screen shows the meet; accepting joins
 * it, declining closes the ring.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRingTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private String meetKey;
    private UserBinder meet;

    @Before
    public void bobRunsAMeetAndAliceIsRung() {
        meets.signIn("bob@example.com", "bob-pass");
        meetKey = meets.runningMeet("Kickoff");
        meets.signOut();
        meets.signIn("alice@example.com", "alice-pass");
        MeetScreens.Done<UserBinder> found = new MeetScreens.Done<>();
        // The result comes back on the main looper; idle() runs it before found.value is read.
        new BinderInteractorImpl().queryMeet(meetKey, found);
        MeetScreens.idle();
        meet = found.value;
        assertNotNull(meet);
    }

    /**
     * Stays null when a test fails before ring(), and the teardown then skips it.
     */
    private ActivityController<MeetRingActivity> ring;

    /** The ring screen goes away: it clears the ring it showed (RingCallManager.setLastRingCall(null)). */
    @After
    public void closeTheRingScreen() {
        if (ring != null) {
            // Running the whole teardown lets the screen clear the ring it showed, so the next
            // test does not start with it.
            ring.pause().stop().destroy();
        }
    }

    private ActivityController<MeetRingActivity> ring() {
        // The manager starts the ring screen with startActivity, which Robolectric only records;
        // the recorded intent is what gets built below.
        RingCallManager.getInstance().startRingForBinder(meet);
        MeetScreens.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(MeetRingActivity.class.getName(), intent.getComponent().getClassName());
        ring = Robolectric.buildActivity(MeetRingActivity.class, intent).setup();
        MeetScreens.idle();
        return ring;
    }

    @Test
    public void acceptingTheRingJoinsTheMeet() {
        ring();
        assertEquals("Kickoff", ((TextView) ring.get().findViewById(R.id.tv_caller_name)).getText().toString());
        ring.get().findViewById(R.id.btn_accept).performClick();
        // Accepting asks for the microphone; the join goes on only once RECORD_AUDIO is granted
        // here.
        ChatScreen.allow(ring.get(), Manifest.permission.RECORD_AUDIO);
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        // The meet joined is bob's running meet, by its key.
        assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
        Intent meetScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meetScreen.getComponent().getClassName());
        assertTrue(ring.get().isFinishing());
    }

    @Test
    public void decliningTheRingClosesIt() {
        ring();
        ring.get().findViewById(R.id.btn_decline).performClick();
        MeetScreens.idle();
        assertTrue(ring.get().isFinishing());
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
