package com.belrazo.sdk.common;

/**
 * Result of an SDK call handed to the host app: onCompleted with the value, or onError with an
 * MEP error code and a message.
 */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMsg);
}
