package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared executors: a pool for network calls and a handler on the main thread.
 */
public final class AppExecutors {
    private static final ExecutorService NETWORK_IO = Executors.newFixedThreadPool(3);
    private static Handler mainHandler;

    private AppExecutors() {
    }

    public static Executor networkIO() {
        return NETWORK_IO;
    }

    public static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
