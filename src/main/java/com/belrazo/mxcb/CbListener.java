/*
 * Receives each co-browse event along with the CbControl that raised it: status, connecting,
 * errors and controller changes.
 */
package com.belrazo.mxcb;

/**
 * Events of a co-browse conference.
 */
public interface CbListener {
    void onStatusChanged(CbControl control, ConferenceStatus status);

    void onConnectingChanged(CbControl control, boolean connecting);

    void onError(CbControl control, ErrorCode errorCode);

    void onControllerChanged(CbControl control, String rosterId);
}
