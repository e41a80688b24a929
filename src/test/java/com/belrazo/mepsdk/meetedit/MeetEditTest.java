package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.mepsdk.util.TimeZoneUtil;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * H10: editing a meet alice scheduled in UTC (from another device), from the launcher: Meetings ->
 * the meet's row -> Edit meet shows it in its own time zone and takes the one picked on the time
 * zone screen; Save keeps the new title and zone and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetEditTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** Alice signs in, a meet "Standup" in an hour (UTC) is scheduled, and she opens its details. */
    static void openScheduledMeet(Device device) throws Exception {
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        Request schedule = new Request("SCHEDULE_MEET");
        schedule.setRequestId(UUID.randomUUID().toString());
        long start = System.currentTimeMillis() + 3600000L;
        schedule.addDataItem("topic", "Standup");
        schedule.addDataItem("timezone", "UTC");
        schedule.addDataItem("agenda", "Plans");
        schedule.addDataItem("scheduled_start_time", start);
        schedule.addDataItem("scheduled_end_time", start + 1800000L);
        assertTrue(SessionManager.getApiClient().sendSyncRequest(schedule, null).isSuccess());
        device.tap("Meetings");
        device.tap("Standup");
    }

    /** The start time opens the date picker (its font comes from the picker library's assets). */
    @Test
    public void theStartTimeOpensTheDatePicker() throws Exception {
        try (Device device = Device.boot(System.out)) {
            openScheduledMeet(device);
            device.tap("Edit meet");
            device.tap("layout_start_time");
            assertNotNull(device.top().getFragmentManager().findFragmentByTag("Datepickerdialog").getView());
        }
    }

    @Test
    public void theEditScreenShowsTheMeetsZoneAndSavesThePickedOne() throws Exception {
        try (Device device = Device.boot(System.out)) {
            openScheduledMeet(device);
            device.tap("Edit meet");
            assertEquals("UTC", ((TextView) device.top().findViewById(com.belrazo.common.framework.R.id.tv_timezone))
                    .getText().toString());

            device.type("et_meet_title", "Standup moved");
            device.tap("layout_time_zone");
            device.tap(TimeZoneUtil.createTimeZoneInfo("America/New_York").getName());
            assertEquals("America - New York", ((TextView) device.top()
                    .findViewById(com.belrazo.common.framework.R.id.tv_timezone)).getText().toString());
            device.tap("btn_right_text");
            String screen = device.screen();
            assertTrue(screen, screen.contains("Standup moved"));
        }
    }
}
