/*
 * Each level, verbose through error, has a pair of methods: one takes a tag and a message, and the
 * other adds a Throwable for the exception that goes with the line.
 */
package com.belrazo.sdk;

/**
 * Where com.belrazo.util.Log writes once a host sets one (Log.setLogger).
 */
public interface Logger {
    void v(String tag, String message);

    void v(String tag, String message, Throwable tr);

    void d(String tag, String message);

    void d(String tag, String message, Throwable tr);

    void i(String tag, String message);

    void i(String tag, String message, Throwable tr);

    void w(String tag, String message);

    void w(String tag, String message, Throwable tr);

    void e(String tag, String message);

    void e(String tag, String message, Throwable tr);
}
