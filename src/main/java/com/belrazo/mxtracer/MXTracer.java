package com.belrazo.mxtracer;

import com.belrazo.util.Log;

/**
 * The tracer: writes trace lines to the log at its level and hands server-log lines to the
 * listener that sends them on (the meet session).
 */
public final class MXTracer {
    private static volatile MXLogLevel logLevel = MXLogLevel.Debug;
    private static volatile OnServerLogListener serverLogListener;
    private static int serverLogIndex;

    private MXTracer() {
    }

    public static void init() {
        serverLogIndex = 0;
    }

    public static void setLogLevel(MXLogLevel level) {
        logLevel = level;
    }

    public static void setServerLogListener(OnServerLogListener listener) {
        serverLogListener = listener;
    }

    /**
     * Logs the line (at Info, when the level lets it through) and hands it to the server-log
     * listener, if one is set, with the next index.
     */
    public static void outputServerLog(String tag, String message) {
        if (logLevel.compareTo(MXLogLevel.Info) <= 0) {
            Log.i(tag, message);
        }
        OnServerLogListener listener = serverLogListener;
        if (listener != null) {
            int index;
            synchronized (MXTracer.class) {
                index = serverLogIndex++;
            }
            listener.onOutputServerLog(tag, index, message);
        }
    }
}
