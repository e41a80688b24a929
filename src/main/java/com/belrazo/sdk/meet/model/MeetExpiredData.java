package com.belrazo.sdk.meet.model;

/**
 * What a host app is told when a meet nears its time limit: the limit and the minutes left.
 */
public class MeetExpiredData {
    private final long limitMinutes;
    private final long remainMinutes;

    public MeetExpiredData(long limitMinutes, long remainMinutes) {
        this.limitMinutes = limitMinutes;
        this.remainMinutes = remainMinutes;
    }

    public long getLimitMinutes() {
        return limitMinutes;
    }

    public long getRemainMinutes() {
        return remainMinutes;
    }
}
