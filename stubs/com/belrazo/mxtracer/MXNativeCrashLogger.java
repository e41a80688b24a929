package com.belrazo.mxtracer;

import android.content.Context;

/**
 * Stand-in for the native crash logger of the tracer library (libmxtp), which writes dumps of
 * native crashes into the app data folder. No native code runs here, so it only records the folder
 * and writes no dumps.
 */
public final class MXNativeCrashLogger {
    private static String dumpFolder;

    private MXNativeCrashLogger() {
    }

    public static void initializeLogger(Context context, String folder) {
        dumpFolder = folder;
    }
}
