/*
 * Boots the SDK on a Robolectric application and checks that the shared manager follows the app's
 * state. The manager gets the application and a server factory, then runs initialize and
 * initInternalSdk, and the test checks its init flags, domain URL and API client. A sign-in
 * through UserInteractor must then reach the manager's user id, which takes an idle of the main
 * looper. Finally the current activity and the context it hands out follow a real activity's
 * lifecycle.
 */
package com.belrazo.binder.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * G13: the app boots the SDK through BinderAppManager (application, server factory, initialize,
 * initInternalSdk) and the manager then follows the app's current activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderAppManagerTest {
    @Before
    public void setUp() {
        // A fresh process: no screen left current by an earlier test's alert.
        BinderAppManager.setCurrentActivity(null);
    }

    @After
    public void tearDown() {
        // The manager from getInstance keeps its state between calls, so it is cleaned up after
        // every test.
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void bootsTheSdkAndTracksTheCurrentActivity() {
        Application app = RuntimeEnvironment.getApplication();
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(app);
        // The factory takes the bare domain from resources, and getDomainUrl is checked against
        // that same string with the scheme added.
        manager.setBizServerFactory(new SDKBizServerFactory(app.getString(R.string.moxo_base_domain)));
        manager.initialize();
        manager.initInternalSdk(null);

        assertTrue(BinderAppManager.isInitialized());
        assertTrue(manager.isSdkInitialized());
        assertEquals("https://" + app.getString(R.string.moxo_base_domain), manager.getDomainUrl());
        assertNotNull(SessionManager.getApiClient());

        // The manager listens to the client: a sign-in reaches onUserStateChanged and is kept.
        UserInteractor.getInstance().login("alice@example.com", null, "alice-pass", null, false,
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Throwing here turns a failed sign-in into a test failure rather than a
                        // later mismatch on the user id.
                        throw new AssertionError(errorMessage);
                    }
                });
        // The sign-in's result is handled on the main thread, so the queued work runs here before
        // the user id is read.
        ShadowLooper.idleMainLooper();
        assertEquals("user-1", BinderAppManager.getUserId());

        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class);
        // The theme has to be set before setup runs onCreate and inflates the layout.
        controller.get().setTheme(R.style.AppTheme);
        // setup drives the activity through create, start and resume, which makes it the tracker's
        // current activity.
        Activity activity = controller.setup().get();
        assertSame(activity, ActivityTracker.getInstance().getCurrentActivity());
        assertSame(activity, BinderAppManager.getContext());
        assertEquals(app.getString(R.string.OK), BinderAppManager.getLocalizedString(R.string.OK));

        // With the activity destroyed, getContext falls back to the application.
        controller.pause().stop().destroy();
        assertSame(app, BinderAppManager.getContext());
    }
}
