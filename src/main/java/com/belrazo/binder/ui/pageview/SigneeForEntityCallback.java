/*
 * Handles the last step of the sign-with-member chain. After the signee for the chosen user is
 * created, it hides progress and tells the view the signature file was inserted or saved,
 * depending on insertNew. The file it reports is the one SignatureFileForEntityCallback stored on
 * the controller, not the signer in the response.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

/**
 * 创建签署人时, 需要调用的回调接口
 */
class SigneeForEntityCallback implements ResultCallback<SignatureSigner> {

    final SignatureFileForEntityCallback fileCallback;

    SigneeForEntityCallback(SignatureFileForEntityCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onCompleted(SignatureSigner response) {
        Log.i(SignFileControllerImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (fileCallback.nameCallback.callbacks.view != null) {
            fileCallback.nameCallback.callbacks.view.hideProgress();
            if (fileCallback.nameCallback.insertNew) {
                fileCallback.nameCallback.callbacks.view.onSignatureFileInserted(fileCallback.nameCallback.callbacks.signatureFile);
            } else {
                fileCallback.nameCallback.callbacks.view.onSignatureFileSaved(fileCallback.nameCallback.callbacks.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.i(SignFileControllerImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
        // A failed signee creation still leaves the signature file stored on the controller; the
        // view only returns to drawing.
        if (fileCallback.nameCallback.callbacks.view != null) {
            fileCallback.nameCallback.callbacks.view.hideProgress();
            fileCallback.nameCallback.callbacks.view.onDrawingStarted();
        }
    }
}
