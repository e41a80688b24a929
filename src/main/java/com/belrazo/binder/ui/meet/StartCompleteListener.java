package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.ResultCallback;

/**
 * Continues a scheduled start after the meeting settings update. On success it joins with the
 * stored options and then releases the interactor. On error it releases the interactor and passes
 * the error to the join result callback, with no join.
 */
class StartCompleteListener implements ResultCallback<Void> {
    final StartScheduledCallback startScheduledCallback;

    StartCompleteListener(StartScheduledCallback startScheduledCallback) {
        this.startScheduledCallback = startScheduledCallback;
    }

    @Override
    public void onCompleted(Void result) {
        startScheduledCallback.liveMeetManager.prepareAndJoinMeet(startScheduledCallback.joinOptions,
                null, false, startScheduledCallback.joinResultCallback,
                startScheduledCallback.audioJoinCallback);
        if (startScheduledCallback.binderInteractor != null) {
            startScheduledCallback.binderInteractor.cleanup();
        }
    }

    @Override
    public void onError(int code, String errorMsg) {
        if (startScheduledCallback.binderInteractor != null) {
            startScheduledCallback.binderInteractor.cleanup();
        }
        if (startScheduledCallback.joinResultCallback != null) {
            startScheduledCallback.joinResultCallback.onError3(code, errorMsg);
        }
    }
}
