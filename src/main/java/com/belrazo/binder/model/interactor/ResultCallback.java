package com.belrazo.binder.model.interactor;

/**
 * Result of an asynchronous operation: onCompleted with the value, or onError with the error code
 * and message.
 */
public interface ResultCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMessage);
}
