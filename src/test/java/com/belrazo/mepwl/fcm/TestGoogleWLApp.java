package com.belrazo.mepwl.fcm;

import com.belrazo.binder.ui.app.BinderAppManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The manifest's Application as Robolectric runs it in tests (Robolectric takes "Test" + the
 * Application's name when there is one): GoogleWLApp itself, and each test is a process of its
 * own, so after a test the app's process ends: the SDK its start set up is released, and the next
 * test's Application starts it afresh.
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
    }
}
