package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H5: the meet screen's participant grid follows who is in the meet.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetTilesTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private String meetId;
    private ActivityController<LiveMeetActivity> screen;

    @Before
    public void openTheMeetScreen() {
        meets.signIn("alice@example.com", "alice-pass");
        meetId = meets.startMeet("Weekly sync");
        screen = Robolectric.buildActivity(LiveMeetActivity.class,
                LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 2)).setup();
        MeetScreens.idle();
    }

    @After
    public void closeTheMeetScreen() {
        screen.pause().stop().destroy();
    }

    /** Each grid cell's name as the user reads it. */
    private List<String> gridCells() {
        MeetFragment meet = (MeetFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.MX_RootView);
        ParticipantFragment grid = null;
        for (Fragment f : meet.getChildFragmentManager().getFragments()) {
            if (f instanceof ParticipantFragment) {
                grid = (ParticipantFragment) f;
            }
        }
        assertNotNull(grid);
        GridView view = (GridView) grid.getView();
        ListAdapter adapter = view.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, view);
            cells.add(String.valueOf(((TextView) cell.findViewById(R.id.tv_username)).getText()));
        }
        return cells;
    }

    @Test
    public void theGridShowsWhoJoinsAndDropsWhoLeaves() throws Exception {
        assertEquals(Arrays.asList("Alice Admin (Me)"), gridCells());
        MxBinderSdkCoreWrapper.peerJoinsMeet(meetId, "user-2", "Bob Builder");
        MeetScreens.idle();
        assertEquals(Arrays.asList("Alice Admin (Me)", "Bob Builder"), gridCells());
        MxBinderSdkCoreWrapper.peerLeavesMeet(meetId, "user-2");
        MeetScreens.idle();
        assertEquals(Arrays.asList("Alice Admin (Me)"), gridCells());
    }
}
