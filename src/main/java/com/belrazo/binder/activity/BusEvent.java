package com.belrazo.binder.activity;

/**
 * A typed event on the default EventBus: a type code, a payload and one int argument.
 */
public class BusEvent {
    private final int type;
    public Object data;
    public int arg;

    public BusEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
