package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.ResultCallback;

/**
 * Continues a scheduled start after the meeting settings update. On success it joins with the
 * stored options and then releases the interactor. On error it only releases the interactor, with
 * no join and no callback.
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
    }
}
