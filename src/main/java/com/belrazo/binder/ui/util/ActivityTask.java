package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;

/**
 * ActivityTask represents an activity enqueued in {@link TaskQueue}.
 */
abstract public class ActivityTask {
    /**
     * Null when built with the no-argument constructor; subclasses must check before using it.
     */
    protected final Intent intent;

    public ActivityTask() {
        this(null);
    }

    public ActivityTask(Intent intent) {
        this.intent = intent;
    }

    /**
     * Check the tasks running dependencies, override in sub-class if required to check
     * if the task is ready to run.
     *
     * @param activity Which activity to check
     * @return true if the task is ready to run
     */
    public boolean isReady(Activity activity) {
        // Ready by default; subclasses override this to delay the task.
        return true;
    }

    /**
     * Run the task.
     */
    abstract public void run(Activity activity);

    public void execute(Activity activity) {
        run(activity);
    }
}
