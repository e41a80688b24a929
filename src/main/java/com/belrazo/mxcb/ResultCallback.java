package com.belrazo.mxcb;

/**
 * Outcome of a co-browse operation.
 */
public interface ResultCallback {
    void onSuccess();

    void onFailure(ErrorCode errorCode);
}
