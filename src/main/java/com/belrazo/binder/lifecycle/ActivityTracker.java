/*
 * Process-wide singleton that follows the app's activities once init and register have been
 * called. Creation adds an activity to a list kept in creation order, and destruction removes it.
 * Resume sets the current activity. On resume and on stop it asks ActivityManager whether the
 * app's process is in the foreground, and tells the listener only when that answer flips. The find
 * and finish helpers work on that list, mostly through copies. If init has not run, the list is
 * null and the callbacks skip tracking.
 */
package com.belrazo.binder.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ActivityTracker.class.getSimpleName();

    private static ActivityTracker instance;
    private Application application;
    /**
     * Null before init; the last element is always the most recently created live activity.
     */
    private List<Activity> activities;
    /**
     * Set on resume and cleared only when that same activity is destroyed; pausing leaves it in
     * place.
     */
    private Activity currentActivity;

    /**
     * Starts false, so the listener hears about the first check that finds the app in the
     * background and never about a repeat of the same value.
     */
    protected boolean isAppInBackground;
    private ActivityListener listener;

    public interface ActivityListener {

        void onCurrentActivityChanged(Activity currentActivity);

        void onBackgroundChanged(boolean isInBackground);
    }

    public static ActivityTracker getInstance() {
        // Locking on the class keeps two threads from each creating an instance on first use.
        synchronized (ActivityTracker.class) {
            if (instance == null) {
                instance = new ActivityTracker();
            }
        }

        return instance;
    }

    public void init(Application application) {
        this.application = application;
        // Calling init again replaces the list and forgets every activity tracked so far.
        this.activities = new ArrayList<Activity>();
    }

    public void register() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    private boolean isAppInForeground() {
        if (application == null) {
            return false;
        }

        // Foreground means some running process has the app's package name and
        // IMPORTANCE_FOREGROUND; a null process list counts as background.
        ActivityManager am = (ActivityManager) application.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        if (processInfo == null)
            return false;
        else {
            for (ActivityManager.RunningAppProcessInfo info : processInfo) {
                if (info.processName.equals(application.getPackageName())
                        && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
            }
            return false;
        }
    }

    public List<Activity> getActivities() {
        // Returns a copy, so the finish loops below can iterate while onActivityDestroyed removes
        // entries from the live list.
        return new ArrayList<Activity>(activities);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The most recently created activity that is still alive, whether or not it is resumed.
     */
    public Activity getTopActivity() {
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    /**
     * Finishes every live activity that is not of the class.
     */
    public void finishActivitiesExcept(Class<? extends Activity> clazz) {
        for (Activity activity : getActivities()) {
            if (!clazz.isInstance(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every live activity of the class.
     */
    public void finishAllOf(Class<? extends Activity> clazz) {
        for (Activity activity : getActivities()) {
            if (clazz.isInstance(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes the activities created after the given one, so it comes back to the top.
     */
    public void finishActivitiesAbove(Activity bottom) {
        List<Activity> list = getActivities();
        // If bottom is not tracked, indexOf gives -1 and nothing is finished. For [A, B, C, D]
        // with bottom B, index 1, it finishes D and then C, newest first.
        int index = list.indexOf(bottom);
        if (index < 0) {
            return;
        }
        for (int i = list.size() - 1; i > index; i--) {
            list.get(i).finish();
        }
    }

    /**
     * The most recently created live activity of the class, or null.
     */
    public Activity findActivity(Class<? extends Activity> clazz) {
        if (activities == null) {
            return null;
        }
        // Scanning from the end makes the newest matching activity win.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (clazz.isInstance(activities.get(i))) {
                return activities.get(i);
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated activity=" + activity);
        if (activities != null) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed activity=" + activity);
        // The listener learns that there is no current activity before the destroyed one is
        // dropped from the list.
        if (currentActivity == activity) {
            currentActivity = null;
            if (listener != null) {
                listener.onCurrentActivityChanged(currentActivity);
            }
        }

        if (activities != null) {
            activities.remove(activity);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed activity=" + activity);
        this.currentActivity = activity;
        if (listener != null) {
            listener.onCurrentActivityChanged(this.currentActivity);
        }

        // For example, coming back from the background: the flag was true and the check now finds
        // the app in the foreground, so the flag becomes false and the listener gets false.
        boolean isAppBackground = !isAppInForeground();
        Log.d(TAG, "onActivityResumed isAppBackground=" + isAppBackground);
        if (isAppInBackground != isAppBackground) {
            isAppInBackground = isAppBackground;
            if (listener != null) {
                listener.onBackgroundChanged(isAppBackground);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stops run the same check, so leaving the last visible screen can flip the flag to true.
        boolean isAppBackground = !isAppInForeground();
        Log.d(TAG,
                "onActivityStopped isAppBackground=" + isAppBackground + " activity=" + activity);
        if (isAppInBackground != isAppBackground) {
            isAppInBackground = isAppBackground;
            if (listener != null) {
                listener.onBackgroundChanged(isAppBackground);
            }
        }
    }
}
