/*
 * Wraps the process-wide default greenrobot EventBus so meeting screens post and receive events
 * through static calls. Events share a base that holds an int action code set at construction and
 * an optional data object; the public subclasses add untyped payload fields in different counts,
 * and EntityEvent adds a RosterParticipant. Registration is tracked in a static list next to the
 * bus's own registry, so register and unregister are meant to be paired through this class.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.RosterParticipant;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public final class MeetEventBus {

    /**
     * Private base, so code outside this class only sees the public subclasses; the code has no
     * setter and stays as constructed.
     */
    private static class BaseEvent {
        private int code;
        private Object data;

        protected BaseEvent(int actionCode) {
            this.code = actionCode;
        }

        public int getCode() {
            return code;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public static class SimpleEvent extends BaseEvent {
        public SimpleEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class EmptyEvent extends BaseEvent {
        public EmptyEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class ProtectedEvent extends BaseEvent {
        public Object payload;

        /**
         * Protected constructor: only code in this package or a subclass can create ProtectedEvent
         * instances.
         */
        protected ProtectedEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class DataEvent extends BaseEvent {
        public Object payload;
        public DataEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class ValueEvent extends BaseEvent {
        public Object payload;

        public ValueEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class QuadEvent extends BaseEvent {
        public Object firstPayload;
        public Object secondPayload;
        public Object thirdPayload;
        public Object fourthPayload;

        public QuadEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class EntityEvent extends BaseEvent {
        public RosterParticipant entity;
        public Object payload;

        public EntityEvent(int actionCode) {
            super(actionCode);
        }
    }

    public static class ObjectEvent extends BaseEvent {
        public Object payload;

        public ObjectEvent(int actionCode) {
            super(actionCode);
        }
    }

    private static final org.greenrobot.eventbus.EventBus eventBus = EventBus.getDefault();
    /**
     * Holds strong references to every subscriber registered here until unregister removes it;
     * access is not synchronized.
     */
    private static ArrayList<Object> registeredObjects = new ArrayList<>();

    private static EventBus getEventBus() {
        return eventBus;
    }

    // Publish the event
    public static void post(Object event) {
        getEventBus().post(event);
    }

    // Register object
    public static void register(Object object) {
        // Checking both the list and the bus skips objects already registered directly on the bus,
        // so those are never added to the list.
        if (!registeredObjects.contains(object) && !getEventBus().isRegistered(object)) {
            getEventBus().register(object);
            registeredObjects.add(object);
        }
    }

    public static void unregister(Object object) {
        // Only objects registered through this class are removed; an object registered on the bus
        // elsewhere stays subscribed.
        if (registeredObjects.contains(object)) {
            getEventBus().unregister(object);
            registeredObjects.remove(object);
        }
    }
}
