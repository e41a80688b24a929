/*
 * Each level method passes its fixed number to log, which drops the message when that number is
 * above the current threshold before any formatting is done; write then sends the filled text to
 * the installed Logger or to android.util.Log. Both fields are volatile, so a logger or level set
 * on one thread is seen by logging calls on other threads without locking.
 */
package com.belrazo.util;

import com.belrazo.sdk.Logger;

/**
 * The app's log: messages with {} placeholders, filled by MessageFormatter; a Throwable left
 * over after the placeholders is logged with its stack trace. Messages go to the Logger set
 * with setLogger, else to android.util.Log. Levels: 600 verbose, 500 debug, 400 info, 300 warn,
 * 200 error; setLogLevel(n) drops messages above n.
 */
public final class Log {
    private static volatile Logger logger;
    /**
     * Starts at 600, the largest level used, so every message passes until setLogLevel lowers it.
     */
    private static volatile int logLevel = 600;

    private Log() {
    }

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String format, Object... args) {
        log(600, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(500, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(400, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(300, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(200, tag, format, args);
    }

    private static void log(int level, String tag, String format, Object... args) {
        // Filtering comes before formatting, so dropped messages cost nothing; after
        // setLogLevel(300), d (500) returns here while w (300) and e (200) pass.
        if (level > logLevel) {
            return;
        }
        MessageFormatter.FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
        write(level, tag, tuple.getMessage(), tuple.getThrowable());
    }

    private static void write(int level, String tag, String msg, Throwable tr) {
        // Read into a local once, so a setLogger(null) from another thread between the null check
        // and the calls below cannot cause a NullPointerException.
        Logger l = logger;
        if (l != null) {
            switch (level) {
            case 600: if (tr == null) l.v(tag, msg); else l.v(tag, msg, tr); break;
            case 500: if (tr == null) l.d(tag, msg); else l.d(tag, msg, tr); break;
            case 400: if (tr == null) l.i(tag, msg); else l.i(tag, msg, tr); break;
            case 300: if (tr == null) l.w(tag, msg); else l.w(tag, msg, tr); break;
            // The default branch takes 200 and any other number, so an unknown level is logged as
            // an error.
            default: if (tr == null) l.e(tag, msg); else l.e(tag, msg, tr); break;
            }
            return;
        }
        // The same five levels map to platform priorities; since println takes no Throwable, its
        // stack trace text is appended after a newline.
        int priority = level == 600 ? android.util.Log.VERBOSE : level == 500 ? android.util.Log.DEBUG
                : level == 400 ? android.util.Log.INFO : level == 300 ? android.util.Log.WARN : android.util.Log.ERROR;
        android.util.Log.println(priority, tag, tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr));
    }
}
