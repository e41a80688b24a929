/*
 * Walks the meet edit screen's repeat picker under Robolectric. Before each test, a local
 * BackendWebServer is started and Alice is signed in. Schedule meet is then opened from the home
 * screen's third bottom tab, and the edit activity that appears is kept. pickWeekly taps the
 * Repeat row, builds the picker activity from the intent the edit screen started for a result, and
 * chooses the weekly frequency. The picker's result is not delivered by itself: the first test
 * passes it back to the edit screen with receiveResult before reading the Repeat text.
 */
package com.belrazo.binder.repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import android.support.design.widget.HorizontalTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * F13: the meet edit screen's Repeat row opens the repeat rule picker (RepeatFragment); a weekly
 * rule on the start's weekday comes back to the meet; weekly without a day is not confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatPickerTest {
    private BackendWebServer server;
    private MXStackActivity edit;

    /** Signed in, the home screen's Meetings "+" -> Schedule meet. */
    @Before
    public void scheduleAMeetFromHome() throws Exception {
        server = BackendWebServer.start();
        HomeSession.appSignIn(server, "alice@example.com", "alice-pass");
        MainActivity main = HomeSession.home();
        ((HorizontalTabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(2).select();
        HomeSession.idle();
        // The calendar plus opens a popup list, and the Schedule meet entry is picked from it by
        // its label.
        main.findViewById(R.id.menu_calendar_plus).performClick();
        HomeSession.idle();
        HomeSession.pick(HomeSession.popupList(), main.getString(R.string.schedule_meet));
        // The edit screen is the next activity started from home, and MeetScreens.openStack turns
        // that intent into the running activity.
        edit = MeetScreens.openStack(shadowOf(main).getNextStartedActivity()).get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The Repeat row tapped, the picker open on its weekly rule. */
    private ShadowActivity.IntentForResult pickWeekly(MXStackActivity[] picker) {
        edit.findViewById(R.id.layout_repeat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The extra must name RepeatFragment. Robolectric records the started intent without
        // launching it, so the activity is built from that intent on the next line.
        assertEquals(RepeatFragment.class.getName(), pick.intent.getStringExtra("primary_fragment_clazz"));
        picker[0] = Robolectric.buildActivity(MXStackActivity.class, pick.intent).setup().get();
        MeetScreens.idle();
        picker[0].findViewById(R.id.title_container).performClick();
        AlertDialog frequency = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the frequency dialog is taken as the weekly choice, which both tests rely on
        // to get the weekly day list.
        frequency.getListView().performItemClick(null, 2, 2);
        MeetScreens.idle();
        return pick;
    }

    @Test
    public void aWeeklyRuleOnTheStartDayComesBackToTheMeet() {
        MXStackActivity[] picker = new MXStackActivity[1];
        ShadowActivity.IntentForResult pick = pickWeekly(picker);
        ListView days = picker[0].findViewById(R.id.weekly_list_view);
        // Seven rows, one per weekday. Exactly one starts selected, the start's weekday, and the
        // summary must contain its label.
        assertEquals(7, days.getAdapter().getCount());
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            RepeatFragment.DayItem item = (RepeatFragment.DayItem) days.getAdapter().getItem(i);
            if (item.selected) {
                picked.add(item.label);
            }
        }
        assertEquals("the start's weekday is picked", 1, picked.size());
        String weekday = picked.get(0);
        assertTrue(((TextView) picker[0].findViewById(R.id.info_tv)).getText().toString().contains(weekday));
        // a second day: the summary lists both, one space after the comma
        int other = ((RepeatFragment.DayItem) days.getAdapter().getItem(0)).selected ? 1 : 0;
        // Clicks row 1 if row 0 is the selected day, otherwise row 0. Either way the click adds a
        // second day instead of clearing the first.
        days.performItemClick(null, other, other);
        String both = ((TextView) picker[0].findViewById(R.id.info_tv)).getText().toString();
        // The summary must join the two days with exactly one space after the comma.
        assertTrue(both, both.contains(", ") && !both.contains(",  "));

        // Confirm must finish the picker with RESULT_OK. Its result intent is then delivered
        // against the original request, and the Repeat row must show the weekday.
        picker[0].findViewById(R.id.btn_right_text).performClick();
        assertTrue("Confirm closes the picker", picker[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker[0]).getResultCode());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker[0]).getResultIntent());
        MeetScreens.idle();
        String repeat = ((TextView) edit.findViewById(R.id.tv_repeat)).getText().toString();
        assertTrue(repeat, repeat.contains(weekday));
    }

    @Test
    public void aWeeklyRuleWithoutADayIsNotConfirmed() {
        MXStackActivity[] picker = new MXStackActivity[1];
        pickWeekly(picker);
        ListView days = picker[0].findViewById(R.id.weekly_list_view);
        // Clicking each selected day deselects it, leaving the weekly rule with no day at all.
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if (((RepeatFragment.DayItem) days.getAdapter().getItem(i)).selected) {
                days.performItemClick(null, i, i);
            }
        }
        // Confirm must now leave the picker open. The result code stays RESULT_CANCELED, the
        // Activity default when no result is set.
        picker[0].findViewById(R.id.btn_right_text).performClick();
        assertFalse(picker[0].isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker[0]).getResultCode());
    }
}
