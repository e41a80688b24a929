package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H6: co-browse from the meet: alice types a page address on the start screen and starts
 * co-browsing; the screen closes and the meet co-browses; the meet screen's presenter quits it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrowseTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    @Before
    public void hostAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        meets.startMeet("Walkthrough");
    }

    @Test
    public void aTypedAddressStartsCoBrowsingAndThePresenterQuitsIt() {
        ActivityController<MXStackActivity> start = MeetScreens.openStack(CoBrowseStartFragment.class, null);
        MXStackActivity activity = start.get();
        ((EditText) activity.findViewById(R.id.start_cobrowse_url)).setText("www.example.com/docs");
        assertTrue(activity.findViewById(R.id.start_cobrowse_start).isEnabled());
        activity.findViewById(R.id.start_cobrowse_start).performClick();
        MeetScreens.idle();
        assertTrue(activity.isFinishing());
        assertNotNull(LiveMeetManager.getInstance().getCoBrowse());

        List<MeetScreens.Call> shown = new ArrayList<>();
        LiveMeetPresenter presenter = new LiveMeetPresenter();
        presenter.initialize(null);
        presenter.attachView(MeetScreens.recorder(MeetView3.class, shown));
        MeetScreens.idle();
        shown.clear();
        presenter.onRefresh();
        MeetScreens.idle();
        presenter.detachView();
        presenter.cleanup();
        assertEquals(Arrays.asList("showProgress", "hideProgress"), MeetScreens.names(shown));
    }

    @Test
    public void anAddressThatIsNoWebAddressIsRefusedOnTheForm() {
        ActivityController<MXStackActivity> start = MeetScreens.openStack(CoBrowseStartFragment.class, null);
        MXStackActivity activity = start.get();
        ((EditText) activity.findViewById(R.id.start_cobrowse_url)).setText("not an address");
        activity.findViewById(R.id.start_cobrowse_start).performClick();
        MeetScreens.idle();
        assertFalse(activity.isFinishing());
        assertTrue(((TextInputLayout) activity.findViewById(R.id.start_cobrowse_url_group)).isErrorEnabled());
    }
}
