/*
 * A single shared instance counts started activities. The move from zero to one started activity
 * reports foreground, and the move back to zero reports background. Every resume or pause is
 * passed on as an activity change. init must be called with the Application before events arrive,
 * and listeners sit in a copy-on-write list, so they can be added while events are being
 * delivered.
 */
package com.belrazo.meetsdk.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities: tells listeners when the app goes to the background or
 * comes back (no started activity / the first one started) and when another activity is resumed.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onAppStateChanged(boolean isBackground, Activity activity);

        void onActivityChanged(boolean isBackground, Activity activity);
    }

    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    /**
     * isAppBackground is true until the first activity starts.
     */
    private int startedCount;

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first non-null application is kept and registered; later calls are ignored, so the
     * callbacks are never registered twice.
     */
    public void init(Application app) {
        if (application == null && app != null) {
            application = app;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addListener(AppStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isAppBackground() {
        return startedCount == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Example: A starts (count 1, foreground reported), B starts (2, nothing), A stops (1,
        // nothing), B stops (0, background reported).
        if (startedCount == 1) {
            for (AppStateListener l : listeners) {
                l.onAppStateChanged(false, activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at zero means a stop with no counted start leaves the count at 0, so
        // background is reported again.
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            for (AppStateListener l : listeners) {
                l.onAppStateChanged(true, activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is reported as not background and pause as background, for every activity, with
        // no change to the count.
        for (AppStateListener l : listeners) {
            l.onActivityChanged(false, activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AppStateListener l : listeners) {
            l.onActivityChanged(true, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
