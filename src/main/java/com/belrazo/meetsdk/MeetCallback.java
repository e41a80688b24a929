package com.belrazo.meetsdk;

/**
 * Result of an asynchronous meeting operation: onCompleted with the result, or onFailed.
 */
public interface MeetCallback<T> {

    void onCompleted(T result);

    void onFailed(MeetError error);
}
