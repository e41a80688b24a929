/*
 * Checks the two services a meet runs, MeetService and ScreenShareService, against
 * LiveMeetManager's start and end of a meet. setUp starts the app through LiveMeetManagerTest,
 * subscribes this test on the default EventBus to collect the types of ActionPayload events, and
 * signs alice in; tearDown undoes both. Each test starts a meet with MeetScreens.startMeet, takes
 * the intents the manager sends from ShadowApplication's started- and stopped-service queues, and
 * runs the service by hand through a Robolectric ServiceController with those intents. Robolectric
 * records a startService or stopService call but does not run the service for it.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.protocol.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * H12: the meet's services. While a meet runs, MeetService is started (as the meet screen does,
 * through LiveMeetManager.startMeetService) and keeps a foreground notification; ScreenShareService
 * holds a screen share; ending the meet stops both (LiveMeetManager's cleanup), and so does the
 * meet screen quitting after the meet was ended by others.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetServicesTest {
    private Application app;
    private LiveMeetManager manager;
    /**
     * Types of every ActionPayload posted while this test is subscribed, in arrival order; the
     * tests only check that a type is present, so extra entries do no harm.
     */
    private final List<Integer> payloads = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = LiveMeetManagerTest.startApp();
        // Subscribed before sign-in, so payloads posted while signing in are recorded too.
        EventBus.getDefault().register(this);
        MeetScreens.signIn("alice@example.com", "alice-pass");
    }

    @After
    public void tearDown() {
        // The default EventBus is a process-wide singleton; without unregistering it would keep
        // this instance and hand it later tests' payloads.
        EventBus.getDefault().unregister(this);
        LiveMeetManagerTest.stopApp();
    }

    @Subscribe
    public void onPayload(ActionPayload payload) {
        payloads.add(payload.getType());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void startMeet() {
        MeetScreens.startMeet("Service check");
        assertTrue(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void theMeetServiceRunsInTheForegroundWhileTheMeetRunsAndStopsWhenItEnds() {
        startMeet();
        ShadowApplication shadowApp = shadowOf(app);
        // Emptied so the next started service is the one startMeetService sends, not one left over
        // from starting the meet.
        shadowApp.clearStartedServices();

        manager.startMeetService(app);
        Intent start = shadowApp.getNextStartedService();
        assertNotNull(start);
        assertEquals(MeetService.class.getName(), start.getComponent().getClassName());
        assertEquals("belrazo.intent.action.START_MEET", start.getAction());

        // Creates the service with the captured START_MEET intent and runs onStartCommand once
        // (flags 0, start id 1).
        ServiceController<MeetService> controller = Robolectric.buildService(MeetService.class, start).create().startCommand(0, 1);
        MeetService service = controller.get();
        assertTrue(payloads.contains(146));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(-1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.Meet_In_Progress),
                shadowOf(notification).getContentText().toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The end does not arrive as a stopService call: the manager sends MeetService a second
        // start intent with the END_MEET action, which is checked next.
        manager.leaveOrEndMeet(true, null);
        idle();
        assertFalse(LiveMeetManager.isMeetInProgress());
        Intent end = shadowApp.getNextStartedService();
        assertNotNull(end);
        assertEquals("belrazo.intent.action.END_MEET", end.getAction());
        assertEquals(MeetService.class.getName(), end.getComponent().getClassName());

        // The same service instance gets the END_MEET intent as start id 2 and stops itself;
        // destroy then runs onDestroy, after which payload type 147 must have been posted.
        controller.withIntent(end).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(payloads.contains(147));
    }

    @Test
    public void aMeetEndedElsewhereIsEndedPassivelyUntilTheScreenQuitsAndQuittingStopsTheServices() {
        startMeet();
        manager.onMeetViewCreated();
        assertFalse(manager.isEndedPassively());
        ShadowApplication shadowApp = shadowOf(app);

        // The meet is ended on the server (by another host device), not through this manager.
        Request end = new Request("END_MEET");
        end.setRequestId(UUID.randomUUID().toString());
        end.addDataItem("meet_key", manager.getMeetId());
        // The request goes to the server through the API client, not through this manager, so the
        // manager learns of the end only from the server's update, which idle() delivers.
        assertTrue(SessionManager.getApiClient().sendSyncRequest(end, null).isSuccess());
        idle();
        assertTrue(manager.isEndedPassively());
        assertFalse(LiveMeetManager.isMeetInProgress());

        // Cleared so the queue holds only what onMeetQuit sends.
        shadowApp.clearStartedServices();
        // Quitting both clears the passive-end state and stops the services: MeetService by an
        // END_MEET start intent, ScreenShareService by stopService.
        manager.onMeetQuit();
        assertFalse(manager.isEndedPassively());
        Intent stop = shadowApp.getNextStartedService();
        assertNotNull(stop);
        assertEquals("belrazo.intent.action.END_MEET", stop.getAction());
        Intent stopped = shadowApp.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(ScreenShareService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void theScreenShareServiceHoldsTheShareAndIsStoppedWhenTheMeetEnds() {
        startMeet();
        ShadowApplication shadowApp = shadowOf(app);

        // As the meet screen starts it once the user allowed the capture.
        Intent share = new Intent(app, ScreenShareService.class);
        // -1 is Activity.RESULT_OK, the code a granted capture request returns; the capture data
        // here is an empty intent.
        share.putExtra("result_code", -1);
        share.putExtra("data", new Intent());
        ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class, share)
                .create().startCommand(0, 1);
        ScreenShareService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // onBind hands out a LocalBinder whose getService returns this same instance, so a bound
        // client talks to the running service.
        ScreenShareService.LocalBinder binder = (ScreenShareService.LocalBinder) service.onBind(share);
        assertSame(service, binder.getService());

        manager.leaveOrEndMeet(true, null);
        idle();
        Intent stopped = shadowApp.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(ScreenShareService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric does not run onDestroy on stopService; destroy does, and the foreground
        // state must be dropped by then.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
