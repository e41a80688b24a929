/*
 * Handles the last step of the sign-by-user-id chain. It clears annotations for the returned
 * signer's actor, then hides progress and reports the stored signature file to the view as
 * inserted or saved, according to insertNew.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.util.Log;

/**
 * 创建签署人时, 需要调用的回调接口
 */
class SigneeForTextCallback implements ResultCallback<SignatureSigner> {

    final SignatureFileForTextCallback fileCallback;

    SigneeForTextCallback(SignatureFileForTextCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onCompleted(SignatureSigner response) {
        // Runs before the view check, so the actor's annotations are removed even when no view is
        // attached any more.
        AnnotationManager.getInstance().removeAnnotationsForUser(response.getActor());
        Log.i(SignFileControllerImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (fileCallback.nameCallback.callbacks.view != null) {
            fileCallback.nameCallback.callbacks.view.hideProgress();
            if (fileCallback.nameCallback.insertNew) {
                // The reported file comes from the controller's signatureFile field, set one step
                // earlier; the response itself is only logged.
                fileCallback.nameCallback.callbacks.view.onSignatureFileInserted(fileCallback.nameCallback.callbacks.signatureFile);
            } else {
                fileCallback.nameCallback.callbacks.view.onSignatureFileSaved(fileCallback.nameCallback.callbacks.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.i(SignFileControllerImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (fileCallback.nameCallback.callbacks.view != null) {
            fileCallback.nameCallback.callbacks.view.hideProgress();
            fileCallback.nameCallback.callbacks.view.onDrawingStarted();
        }
    }
}
