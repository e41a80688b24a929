/*
 * Checks the signed-in home screen: its four bottom tabs, the toolbar actions they show, and
 * scheduling a meet from the Meetings tab. Each test starts on the home screen that the PaidHome
 * rule reaches with alice signed in. The meet test drives the UI and then reads the meets back
 * through the interactor to check what was saved.
 */
package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.HorizontalTabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collection;

/**
 * C1 on the phone stand-in: the home screen the sign-in reaches: its tabs (the conversations
 * first) and the toolbar actions of its tabs (search; the inbox's title; schedule a meet on the
 * day picked). The plus of the conversations and the inbox: CreateChatTest, InboxTest; its Voice
 * Meet: MeetJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Signs alice in before each test and supplies the device that every step below drives.
     */
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void logInAsAlice() throws Exception {
        device = home.device;
    }

    @Test
    public void tabsAreTheConversationsContactsMeetingsAndAccountAndSearchOpensTheGlobalSearch() throws Exception {
        HorizontalTabLayout tabs = device.top().findViewById(R.id.bottom_tabs);
        // The tab order is part of the contract: indexes 0 to 3 must match these content
        // descriptions.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Conversations", tabs.getTabAt(0).getContentDescription());
        assertEquals("Contacts", tabs.getTabAt(1).getContentDescription());
        assertEquals("Meetings", tabs.getTabAt(2).getContentDescription());
        assertEquals("Settings", tabs.getTabAt(3).getContentDescription());
        // The activity title follows the selected tab, so it changes to Contacts after the tap and
        // starts as Conversations.
        assertEquals("Conversations", String.valueOf(device.top().getTitle()));
        device.tap("Contacts");
        assertEquals("Contacts", String.valueOf(device.top().getTitle()));
        device.tap("Conversations");
        device.tap("menu_timeline_search");
        assertTrue(device.screen(), device.top() instanceof OpenGlobalSearch.GlobalSearchActivity);
        // the inbox's screen carries its title
        device.back();
        device.tap("menu_inbox_entry");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Inbox\""));
    }

    @Test
    public void thePlusOfTheMeetingsSchedulesAMeetOnTheSelectedDay() throws Exception {
        device.tap("Meetings");
        // Tomorrow is picked rather than today so the new meet's day differs from the calendar's
        // default selection.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        RecyclerView days = device.top().findViewById(R.id.calendar_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i);
            // A row matches only when both its two-digit day of month (%td, for example "05") and
            // its short weekday name (%ta, for example "Tue") equal tomorrow's. Only rows
            // currently laid out are checked, so if tomorrow's row is not shown, nothing is
            // clicked.
            if (String.format("%td", tomorrow).equals(((TextView) day.findViewById(R.id.tv_day_number)).getText().toString())
                    && String.format("%ta", tomorrow).equals(((TextView) day.findViewById(R.id.tv_week_name)).getText().toString())) {
                day.performClick();
            }
        }
        device.tap("menu_calendar_plus");
        device.tap("Schedule meet");
        // a meet not yet saved offers no Delete
        assertFalse(device.screen(), device.screen().contains("tv_delete"));
        device.type("et_meet_title", "Planning");
        device.tap("btn_right_text");

        // Collects the saved meets through the interactor, independent of what the screen shows.
        MeetScreens.Done<Collection<UserBinder>> meets = new MeetScreens.Done<>();
        new MeetInteractorImpl().subscribeMeets2(0, 0, meets);
        device.clock(0);
        // Only the first meet is read, which assumes the new meet is the only one this user has.
        UserBinder planned = meets.value.iterator().next();
        assertEquals("Planning", planned.getName());
        // Comparing day keys checks that the meet landed on the picked day while ignoring its time
        // of day.
        assertEquals(DateKeyUtils.toKey(tomorrow.getTimeInMillis()), DateKeyUtils.toKey(planned.getScheduledStartTime()));
    }
}
