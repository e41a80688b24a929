package com.belrazo.binder.ui.pageview;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.util.Log;

/**
 * 创建新的BinderFileItem时, 需要调用的回调接口
 */
class SignatureFileForTextCallback implements ResultCallback<SignatureFile> {

    final SignatureNameForTextCallback nameCallback;

    SignatureFileForTextCallback(SignatureNameForTextCallback nameCallback) {
        this.nameCallback = nameCallback;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(SignFileControllerImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Set first because registerListener below reads the first page from this field; the value
        // is kept even when no view is attached.
        nameCallback.callbacks.signatureFile = response;
        if (nameCallback.callbacks.view == null) {
            return;
        }
        // A null or empty user id means no signee is needed, so the view is told at once.
        if (!TextUtils.isEmpty(nameCallback.userId)) {
            AnnotationManager.getInstance().removeAnnotationsForUserId(nameCallback.userId);
            BoardInteractor elementsInteractor = new ElementsInteractorImpl();
            elementsInteractor.registerListener(nameCallback.callbacks.signatureFile.getFirstPage(), null);
            elementsInteractor.getBinder(nameCallback.userId, new SigneeForTextCallback(this));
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
        // A failure here ends the chain; the view drops its progress indicator and returns to
        // drawing.
        if (nameCallback.callbacks.view != null) {
            nameCallback.callbacks.view.hideProgress();
            nameCallback.callbacks.view.onDrawingStarted();
        }
    }
}
