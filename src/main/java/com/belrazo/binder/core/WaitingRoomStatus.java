package com.belrazo.binder.core;

/**
 * A roster member's waiting-room status as the core stores it (a number).
 */
public final class WaitingRoomStatus {
    private final int value;

    private WaitingRoomStatus(int value) {
        this.value = value;
    }

    public static WaitingRoomStatus fromValue(int value) {
        return new WaitingRoomStatus(value);
    }
}
