package com.belrazo.mepwl.fcm;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.meetsdk.session.AppStateMonitor;

import android.support.v4.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The manifest's Application as Robolectric runs it in tests (Robolectric takes "Test" + the
 * Application's name when there is one): GoogleWLApp itself, and each test is a process of its
 * own, so after a test the app's process ends: the SDK its start set up is released, and the next
 * test's Application starts it afresh. The app's process-wide singletons go with the process: the
 * foreground tracker (registered on this Application only), MEPClient's delegate (the last user
 * state it saw), the meet-link handler's link and flags, the meet manager, the app-state
 * monitor (its Application, started activities and listeners), the account manager's
 * logged-out accounts still waiting for their dialog and the local broadcast receivers, so the next
 * test's app starts with none, as a fresh process does.
 */
public class TestGoogleWLApp extends GoogleWLApp implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        if (BinderAppManager.isInitialized() || BinderAppManager.getInstance().isSdkInitialized()) {
            BinderAppManager.getInstance().cleanup(true);
        }
        if (ReflectionHelpers.getStaticField(ForegroundTracker.class, "instance") != null) {
            MeetLinkHandler links = MeetLinkHandler.getInstance();
            for (String field : new String[] {"pendingHost", "pendingSessionCode", "pendingUri"}) {
                ReflectionHelpers.setField(links, field, null);
            }
            ReflectionHelpers.setField(links, "activityActive", false);
            ReflectionHelpers.setField(links, "dialogShowing", false);
        }
        ReflectionHelpers.setStaticField(ForegroundTracker.class, "instance", null);
        // a new process's manager has not listened to the new tracker yet
        ReflectionHelpers.setField(BinderAppManager.getInstance(), "foregroundListenerAdded", false);
        ReflectionHelpers.setStaticField(MEPClient.class, "clientDelegate", null);
        while (AccountManager.getInstance().pollPendingAccount() != null) {
        }
        // the manager's event subscription goes with it (a second one would handle each meet event again)
        LiveMeetManager meets = ReflectionHelpers.getStaticField(LiveMeetManager.class, "instance");
        if (meets != null) {
            EventBus.getDefault().unregister(meets);
        }
        ReflectionHelpers.setStaticField(LiveMeetManager.class, "instance", null);
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        ReflectionHelpers.setField(monitor, "application", null);
        ReflectionHelpers.setField(monitor, "startedCount", 0);
        ReflectionHelpers.<List<?>>getField(monitor, "listeners").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
