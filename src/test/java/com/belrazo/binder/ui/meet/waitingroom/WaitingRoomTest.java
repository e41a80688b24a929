package com.belrazo.binder.ui.meet.waitingroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * H8: the waiting room's presenter: alice joins bob's running meet by its id, or as a guest under a
 * name; an unknown meet id is refused on the waiting room.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private final List<MeetScreens.Call> shown = new ArrayList<>();
    private final WaitingRoomPresenterImpl presenter = new WaitingRoomPresenterImpl();
    private String meetKey;

    @Before
    public void bobRunsAMeet() {
        meets.signIn("bob@example.com", "bob-pass");
        meetKey = meets.runningMeet("Office hours");
        meets.signOut();
        meets.signIn("alice@example.com", "alice-pass");
        presenter.initialize(null);
        presenter.attachView(MeetScreens.recorder(WaitingRoomView.class, shown));
    }

    @After
    public void release() {
        presenter.detachView();
        presenter.cleanup();
    }

    @Test
    public void joiningByTheMeetIdEntersTheMeet() {
        presenter.joinWithSessionCode(meetKey);
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("joinMeetNow"));
        assertEquals(meetKey, LiveMeetManager.getInstance().getMeetId());
    }

    @Test
    public void aGuestJoinsUnderTheGivenName() {
        presenter.joinWithName("Grace Guest", meetKey);
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("joinMeetNow"));
        assertEquals("Grace Guest", LiveMeetManager.getInstance().getMyRoster().getRawName());
    }

    @Test
    public void anUnknownMeetIdIsRefused() {
        presenter.joinWithSessionCode("123");
        MeetScreens.idle();
        assertEquals(1, shown.size());
        assertEquals("showJoinError", shown.get(0).name);
        assertEquals(404, shown.get(0).args[0]);
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
