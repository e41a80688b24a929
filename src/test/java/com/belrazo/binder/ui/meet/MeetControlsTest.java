package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.meetsdk.session.MeetSessionModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * H2, the meet screen's presenter (LiveMeetPresenter) over the meet alice hosts: lock and unlock,
 * recording, inviting by e-mail, and leaving through it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetControlsTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private final List<MeetScreens.Call> shown = new ArrayList<>();
    private LiveMeetPresenter presenter;

    @Before
    public void hostAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        meets.startMeet("Budget review");
        presenter = new LiveMeetPresenter();
        presenter.initialize(null);
        presenter.attachView(MeetScreens.recorder(MeetView3.class, shown));
        MeetScreens.idle();
    }

    @After
    public void release() {
        presenter.detachView();
        presenter.cleanup();
    }

    @Test
    public void theHostLocksAndUnlocksTheMeet() {
        assertFalse(presenter.isConnected());
        presenter.onStopMeet();
        MeetScreens.idle();
        assertTrue(presenter.isConnected());
        presenter.onBackPressed();
        MeetScreens.idle();
        assertFalse(presenter.isConnected());
    }

    @Test
    public void theHostStartsAndStopsRecording() {
        assertEquals(MeetSessionModel.RecordingState.STOPPED, presenter.getMeetState());
        presenter.onStartMeet();
        MeetScreens.idle();
        assertEquals(MeetSessionModel.RecordingState.STARTED, presenter.getMeetState());
        presenter.onResume();
        MeetScreens.idle();
        assertEquals(MeetSessionModel.RecordingState.STOPPED, presenter.getMeetState());
    }

    @Test
    public void inviteesByEmailAreInvitedAndTheScreenShowsItConnecting() {
        GoogleContact dave = new GoogleContact();
        dave.setEmail("dave@example.com");
        presenter.inviteContacts(Collections.<ContactInfo>singletonList(new ContactInfo<>(dave)));
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("showConnecting"));
    }

    @Test
    public void leavingThroughThePresenterEndsTheHostsMeet() {
        presenter.onPause();
        MeetScreens.idle();
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
