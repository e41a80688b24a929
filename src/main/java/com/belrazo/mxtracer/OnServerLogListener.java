package com.belrazo.mxtracer;

/**
 * Receives the lines the tracer keeps for the server log, numbered in order.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String level, int index, String serverlog);
}
