package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderFile;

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
 * H3: sharing into the meet alice hosts through the meet screen's presenter: the screen share starts
 * and stops; nothing to share is refused. (Files, photos, notes, places and pages are shared from the
 * meet screen's Sharing menu in CoBrowseTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MeetSharingTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private final List<MeetScreens.Call> shown = new ArrayList<>();
    private LiveMeetPresenter presenter;

    @Before
    public void hostAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        meets.startMeet("Design review");
        presenter = new LiveMeetPresenter();
        presenter.initialize(null);
        presenter.attachView(MeetScreens.recorder(MeetView3.class, shown));
        MeetScreens.idle();
        shown.clear();
    }

    @After
    public void release() {
        presenter.detachView();
        presenter.cleanup();
    }

    @Test
    public void theScreenIsSharedAndStopped() {
        presenter.onEvent(null);
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("showShareScreen"));
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("showRecordingStarted"));
        shown.clear();
        presenter.setVideoEnabled(true);
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("hideToolbar"));
    }

    @Test
    public void nothingToShareIsRefusedBeforeAnyRequest() {
        presenter.shareFiles("board-1", new ArrayList<BinderFile>());
        presenter.onNameChange("");
        presenter.onFileSelected(null);
        presenter.onDocumentOpen(null, null);
        presenter.onPageChange(null);
        presenter.onMessageReceived("", "Note");
        MeetScreens.idle();
        assertEquals(6, Collections.frequency(MeetScreens.names(shown), "showError"));
        assertFalse(MeetScreens.names(shown).contains("showProgress"));
    }
}
