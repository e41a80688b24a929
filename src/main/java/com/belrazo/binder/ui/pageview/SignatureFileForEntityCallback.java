/*
 * Handles the second step of the sign-with-member chain. It receives the signature file made by
 * signDocument, records it on the controller, and then either finishes or goes on to create a
 * signee for the chosen user. It reaches controller state (view, signatureFile) through the name
 * callback that created it, and passes itself to SigneeForEntityCallback for the last step.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.util.Log;

/**
 * 创建新的BinderFileItem时, 需要调用的回调接口
 */
class SignatureFileForEntityCallback implements ResultCallback<SignatureFile> {

    /**
     * Link back to the previous step; its callbacks, user and insertNew fields decide what happens
     * here.
     */
    final SignatureNameForEntityCallback nameCallback;

    SignatureFileForEntityCallback(SignatureNameForEntityCallback nameCallback) {
        this.nameCallback = nameCallback;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(SignFileControllerImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Stored before the view check, so the controller keeps the new file even if the view is
        // gone; the first-page lookup below reads this field.
        nameCallback.callbacks.signatureFile = response;
        if (nameCallback.callbacks.view == null) {
            return;
        }
        if (nameCallback.user != null) {
            AnnotationManager.getInstance().removeAnnotationsForUser(nameCallback.user);
            BoardInteractor elementsInteractor = new ElementsInteractorImpl();
            elementsInteractor.registerListener(nameCallback.callbacks.signatureFile.getFirstPage(), null);
            elementsInteractor.createBinder(nameCallback.user, new SigneeForEntityCallback(this));
        } else {
            nameCallback.callbacks.view.hideProgress();
            if (nameCallback.insertNew) {
                nameCallback.callbacks.view.onSignatureFileInserted(nameCallback.callbacks.signatureFile);
            } else {
                nameCallback.callbacks.view.onSignatureFileSaved(nameCallback.callbacks.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignFileControllerImpl.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (nameCallback.callbacks.view != null) {
            nameCallback.callbacks.view.hideProgress();
            nameCallback.callbacks.view.onDrawingStarted();
        }
    }
}
