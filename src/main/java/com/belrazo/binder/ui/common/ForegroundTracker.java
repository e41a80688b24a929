/*
 * Tracks whether the app's process is in the foreground by listening to activity start and stop
 * events for the whole application. On each start or stop it asks ActivityManager whether the
 * process named after the package has foreground importance, skips transitions caused by
 * configuration changes, and flips a single flag. Listeners are told only when that flag actually
 * changes. The tracker is a process-wide singleton that must be created through init, initialize
 * or getFromContext before get is called.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static final String tag = "Foreground";
    /**
     * volatile so that the double-checked locking in initialize publishes a fully built instance.
     */
    private static volatile ForegroundTracker instance;
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground = false;
    private boolean changingConfig = false;
    private boolean foregroundOnStart = false;

    /**
     * Only the process whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND counts; a null process list counts as background.
     */
    private boolean isAppInForeground() {
        List<ActivityManager.RunningAppProcessInfo> info = ((ActivityManager) BinderAppManager.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (info != null) for (ActivityManager.RunningAppProcessInfo appProcess : info) {
            if (appProcess.processName.equals(BinderAppManager.getPackageName()) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws IllegalStateException if no initializer has run yet.
     */
    public static ForegroundTracker get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke " +
                    "at least once with parameterised init/get");
        }
        return instance;
    }

    public static ForegroundTracker init(Application app) {
        if (instance == null) {
            initialize(app);
        }
        return instance;
    }

    /**
     * Initializes the singleton from the context's application if needed.
     *
     * @param ctx context whose application context is used to create the singleton.
     */
    public static ForegroundTracker getFromContext(Context ctx) {
        // If the context's application context is not an Application, nothing is created and get
        // then throws.
        if (instance == null) {
            Context appContext = ctx.getApplicationContext();
            if (appContext instanceof Application) {
                initialize((Application) appContext);
            }
        }
        return get();
    }

    /**
     * Registration happens once, inside the lock, so the callbacks are never added twice.
     */
    public static ForegroundTracker initialize(Application application) {
        if (instance == null) {
            synchronized (ForegroundTracker.class) {
                if (instance == null) {
                    instance = new ForegroundTracker();
                    application.registerActivityLifecycleCallbacks(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Listeners are called only on a change, so repeated starts or stops do not repeat callbacks.
     * The copy-on-write list lets a listener add or remove listeners during a callback; the loop
     * keeps the snapshot it began with.
     */
    private void updateState(boolean foreground, Activity activity) {
        Log.v(tag, "updateState(), isForeground{}", foreground);
        if (this.foreground != foreground) {
            this.foreground = foreground;
            for (ForegroundListener listener : listeners) {
                if (this.foreground) {
                    listener.onForeground(activity);
                } else {
                    listener.onBackground();
                }
            }
        }
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * True only when the latest start was the one that moved the app to the foreground.
     */
    public boolean isForegroundOnStart() {
        return foregroundOnStart;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * A start while changingConfig is set, such as the recreated activity after a rotation, does
     * not count as coming to the foreground.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(tag, "onActivityStarted(), activity={}, mForeground={}, mIsActivityChangingConfigurations={}",
                activity, foreground, changingConfig);
        if (isAppInForeground() && !foreground && !changingConfig) {
            updateState(true, activity);
            foregroundOnStart = true;
        } else {
            foregroundOnStart = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Recorded at every stop and read by the next start, so the flag always describes the most
        // recent stop.
        changingConfig = activity.isChangingConfigurations();
        Log.v(tag, "onActivityStopped(), activity={}, mForeground={}, mIsActivityChangingConfigurations={}",
                activity, foreground, changingConfig);
        if (!isAppInForeground() && !changingConfig) {
            updateState(false, activity);
        }
    }

    public interface ForegroundListener {
        void onBackground();

        void onForeground(Activity activity);
    }
}
