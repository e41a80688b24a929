package com.belrazo.sdk2.meet.model;

/**
 * The state of a call from ringing to its end.
 */
public enum CallState {
    INITIALIZED, CONNECTING, CONNECTED, NO_ANSWER, DECLINED, CANCELED, FAILED, ENDED
}
