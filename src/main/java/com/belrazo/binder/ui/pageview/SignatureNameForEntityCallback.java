/*
 * Handles the first step of the sign-with-member chain. Once a fresh file name is found, it asks
 * the controller's board interactor to sign the document using that name and the controller's
 * signWithAnnotation setting.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

/**
 * 找到BinderFileItem中新的名字的回调接口
 */
class SignatureNameForEntityCallback implements ResultCallback<String> {

    /**
     * Shared controller; every later step reads or writes its view, boardInteractor,
     * signWithAnnotation and signatureFile fields.
     */
    final SignFileControllerImpl callbacks;
    final BinderFile binderFile;
    final User2 user;
    final boolean insertNew;

    SignatureNameForEntityCallback(SignFileControllerImpl callbacks, BinderFile binderFile, User2 user, boolean insertNew) {
        this.callbacks = callbacks;
        this.binderFile = binderFile;
        this.user = user;
        this.insertNew = insertNew;
    }

    @Override
    public void onCompleted(String response) {
        // 创建新的binderFileItem
        callbacks.boardInteractor.signDocument(binderFile, callbacks.signWithAnnotation, response, new SignatureFileForEntityCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignFileControllerImpl.TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
        // The view may already be detached; in that case the failure is only logged.
        if (callbacks.view != null) {
            callbacks.view.hideProgress();
            callbacks.view.onDrawingStarted();
        }
    }
}
