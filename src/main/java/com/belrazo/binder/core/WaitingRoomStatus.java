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

    /**
     * 10: the member waits to be let in (20 once let in).
     */
    public boolean isWaiting() {
        return value == 10;
    }
}
