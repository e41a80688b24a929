package com.belrazo.binder.core.agent;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage counters of the desktop-agent entry points (an event id per place the agents are opened
 * from; 145 = the binder's attach sheet). Counts live for the process and are logged.
 */
public final class AgentStats {
    private static final String TAG = "AgentStats";
    private static final Map<Integer, Integer> counts = new HashMap<>();

    private AgentStats() {
    }

    public static synchronized void track(int event) {
        Integer count = counts.get(event);
        count = count == null ? 1 : count + 1;
        counts.put(event, count);
        Log.i(TAG, "track: event={}, count={}", event, count);
    }
}
