package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * H9: the meet details card of a meet bob runs, opened from alice's calendar: it shows the meet and
 * offers Join, which hands the meet back to the calendar to join (result "join_meer_flag"); and the
 * card of a meet alice scheduled, opened as the app opens a meet: it offers its host Edit meet and
 * Start Meet, and Start starts the meet.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetDetailsTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private String meetKey;
    private UserBinder meet;

    @Before
    public void bobRunsAMeet() {
        meets.signIn("bob@example.com", "bob-pass");
        meetKey = meets.runningMeet("Quarterly review");
        meets.signOut();
        meets.signIn("alice@example.com", "alice-pass");
        MeetScreens.Done<UserBinder> found = new MeetScreens.Done<>();
        new BinderInteractorImpl().queryMeet(meetKey, found);
        MeetScreens.idle();
        meet = found.value;
        assertNotNull(meet);
    }

    @Test
    public void theCardShowsTheMeetAndItsJoinHandsTheMeetBackToTheCalendar() {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(meet);
        Bundle args = new Bundle();
        args.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
        ActivityController<MXStackActivity> details = MeetScreens.openStack(MeetDetailsFragment.class, args);
        MXStackActivity screen = details.get();
        assertEquals("Quarterly review", ((TextView) screen.findViewById(R.id.tv_meet_title)).getText().toString());
        TextView join = (TextView) screen.findViewById(R.id.btn_action_2);
        assertEquals("Join Meet", join.getText().toString());

        join.performClick();
        MeetScreens.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("join_meer_flag", false));
        UserBinderVO handed = Parcels.unwrap(result.getParcelableExtra("arg_meet_from_calendar"));
        assertEquals(meetKey, handed.toUserBinder().getMeetSessionKey());
    }

    @Test
    public void theHostsCardOffersEditAndStartAndStartStartsTheMeet() {
        MeetScreens.Done<UserBinder> scheduled = new MeetScreens.Done<>();
        long start = System.currentTimeMillis() + 3600000L;
        new MeetInteractorImpl().createItemWithId("Planning", start, start + 1800000L, "UTC", null, "Goals", false, null,
                scheduled);
        MeetScreens.idle();
        Application app = RuntimeEnvironment.getApplication();
        MeetRecurrenceUtil.openMeet(app, scheduled.value);
        MXStackActivity screen = MeetScreens.openStack(shadowOf(app).getNextStartedActivity()).get();
        TextView edit = (TextView) screen.findViewById(R.id.btn_action_1);
        TextView startMeet = (TextView) screen.findViewById(R.id.btn_action_2);
        assertEquals("Edit meet", edit.getText().toString());
        assertEquals("Start Meet", startMeet.getText().toString());

        edit.performClick();
        MeetScreens.idle();
        Intent editing = shadowOf(app).getNextStartedActivity();
        assertEquals(MeetEditFragment.class.getName(), editing.getStringExtra("primary_fragment_clazz"));

        startMeet.performClick();
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(scheduled.value.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
        assertEquals(LiveMeetActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
