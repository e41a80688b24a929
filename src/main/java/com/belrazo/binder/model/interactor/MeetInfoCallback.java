package com.belrazo.binder.model.interactor;

/**
 * Result of a meet info lookup: the meet id, its binder id and the join token, or an error.
 */
public interface MeetInfoCallback {
    void onCompleted(String meetId, String binderId, String token);

    void onError(int errorCode, String errorMsg);
}
