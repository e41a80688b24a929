package com.belrazo.mepwl.acra;

import android.app.Application;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Crash reports of the app: an uncaught exception is written to "lastcrash.exception" in the app
 * data folder, where BinderAppManager finds it on the next start and uploads it, and is then
 * handed on to the handler that was set before.
 */
public class AcraInitializer {
    private static final String TAG = "AcraInitializer";
    private static final AcraInitializer instance = new AcraInitializer();

    private boolean initialized;

    public static AcraInitializer getInstance() {
        return instance;
    }

    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            saveReport(thread, e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
        Log.d(TAG, "init: {}", application.getPackageName());
    }

    private void saveReport(Thread thread, Throwable e) {
        try {
            File file = new File(BinderAppManager.getInstance().getAppDataFolder(), "lastcrash.exception");
            try (PrintStream out = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
                out.println("Thread: " + thread.getName());
                e.printStackTrace(out);
            }
        } catch (Exception failure) {
            Log.e(TAG, "saveReport: no report written", failure);
        }
    }
}
