package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.util.TimeZoneUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/**
 * H10: editing a meet alice scheduled for tomorrow: the edit screen shows it and takes the time
 * zone picked on the time zone screen; Save keeps the new title and agenda, tells it and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetEditTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private UserBinder meet;
    private long start;

    @Before
    public void scheduleAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        MeetScreens.Done<UserBinder> scheduled = new MeetScreens.Done<>();
        start = System.currentTimeMillis() + 24 * 3600000L;
        new MeetInteractorImpl().createItemWithId("Standup", start, start + 1800000L, "UTC", null, "Plans", false, null,
                scheduled);
        MeetScreens.idle();
        meet = scheduled.value;
        assertNotNull(meet);
    }

    private MXStackActivity openEdit() {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(meet);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        return MeetScreens.openStack(MeetEditFragment.class, args).get();
    }

    /** The start time opens the date picker (its font comes from the picker library's assets). */
    @Test
    public void theStartTimeOpensTheDatePicker() {
        MXStackActivity screen = openEdit();
        screen.findViewById(R.id.layout_start_time).performClick();
        MeetScreens.idle();
        android.app.Fragment picker = screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull(picker.getView());
    }

    @Test
    public void saveKeepsTheNewTitleAndAgendaTellsItAndCloses() {
        MXStackActivity screen = openEdit();
        ((EditText) screen.findViewById(R.id.et_meet_title)).setText("Standup moved");
        ((EditText) screen.findViewById(R.id.et_meet_agenda)).setText("Plans and risks");
        screen.findViewById(R.id.btn_right_text).performClick();
        MeetScreens.idle();

        MeetScreens.Done<UserBinder> saved = new MeetScreens.Done<>();
        new BinderInteractorImpl().queryMeet(meet.getMeetSessionKey(), saved);
        MeetScreens.idle();
        assertEquals("Standup moved", saved.value.getMeetTopic());
        assertEquals("Plans and risks", saved.value.getAgenda());
        TextView told = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message);
        assertEquals("Meeting successfully updated", told.getText().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theEditScreenShowsTheMeetAndTakesThePickedTimeZone() {
        MXStackActivity screen = openEdit();
        assertEquals("Standup", ((EditText) screen.findViewById(R.id.et_meet_title)).getText().toString());

        screen.findViewById(R.id.layout_time_zone).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TimeZoneActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<TimeZoneActivity> zones = Robolectric.buildActivity(TimeZoneActivity.class, pick).setup();
        ListView list = (ListView) ((ViewGroup) zones.get().findViewById(android.R.id.content)).getChildAt(0);
        String londonName = TimeZoneUtil.createTimeZoneInfo("Europe/London").getName();
        int london = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (londonName.equals(list.getAdapter().getItem(i))) {
                london = i;
            }
        }
        assertTrue(london >= 0);
        list.performItemClick(list.getAdapter().getView(london, null, list), london, london);
        assertTrue(zones.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(zones.get()).getResultCode());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(zones.get()).getResultIntent());
        MeetScreens.idle();
        assertEquals("Europe - London", ((TextView) screen.findViewById(R.id.tv_timezone)).getText().toString());
    }
}
