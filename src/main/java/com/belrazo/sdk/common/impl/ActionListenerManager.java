package com.belrazo.sdk.common.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the host app's controllers: each is kept under the id of what it controls (a chat's
 * binder id, a meet id) and a kind ("ChatController", "MeetSessionController", ...). Screens look
 * their controller up here; none registered means the built-in behaviour.
 */
public class ActionListenerManager {
    private static final ActionListenerManager INSTANCE = new ActionListenerManager();

    private final Map<String, Object> objects = new HashMap<>();

    private ActionListenerManager() {
    }

    public static ActionListenerManager getInstance() {
        return INSTANCE;
    }

    private static String keyOf(String id, String kind) {
        return kind + ':' + id;
    }

    public synchronized void put(String id, String kind, Object object) {
        objects.put(keyOf(id, kind), object);
    }

    public synchronized void remove(String id, String kind) {
        objects.remove(keyOf(id, kind));
    }

    /**
     * The controller of this kind registered for the id, or null.
     */
    public synchronized Object getObject(String id, String kind) {
        return objects.get(keyOf(id, kind));
    }
}
