package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.HorizontalTabLayout;
import android.widget.EditText;

import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * C5: Call Now from the meetings tab's "+": the meet is named after the caller, Start starts it and
 * opens it (the instant video meet of the home screen: MeetJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    /** Meetings "+" -> Call on the home screen: the call-now screen the app opens. */
    private static MXStackActivity callNowFromHome() {
        MainActivity main = HomeSession.home();
        ((HorizontalTabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(2).select();
        MeetScreens.idle();
        main.findViewById(R.id.menu_calendar_plus).performClick();
        MeetScreens.idle();
        HomeSession.pick(HomeSession.popupList(), main.getString(R.string.Call));
        return MeetScreens.openStack(shadowOf(main).getNextStartedActivity()).get();
    }

    @Test
    public void callFromTheMeetingsPlusOpensCallNowWhoseStartStartsTheMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        MXStackActivity screen = callNowFromHome();
        assertEquals("Alice's Meet", ((EditText) screen.findViewById(R.id.et_meet_number)).getText().toString());

        screen.findViewById(R.id.btn_right_text).performClick();
        ChatScreen.allow(screen, Manifest.permission.RECORD_AUDIO);
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
