/*
 * Handles the first step of the sign-by-user-id chain. When the new file name arrives, it calls
 * signDocument on the controller's board interactor, passing that name and a
 * SignatureFileForTextCallback for the next step.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

/**
 * 找到BinderFileItem中新的名字的回调接口
 */
class SignatureNameForTextCallback implements ResultCallback<String> {

    final SignFileControllerImpl callbacks;
    final BinderFile binderFile;
    /**
     * May be null or empty; the next step then skips the signee lookup and finishes at once.
     */
    final String userId;
    /**
     * True reports the result through onSignatureFileInserted, false through onSignatureFileSaved.
     */
    final boolean insertNew;

    SignatureNameForTextCallback(SignFileControllerImpl callbacks, BinderFile binderFile, String userId, boolean insertNew) {
        this.callbacks = callbacks;
        this.binderFile = binderFile;
        this.userId = userId;
        this.insertNew = insertNew;
    }

    @Override
    public void onCompleted(String response) {
        // 创建新的binderFileItem
        callbacks.boardInteractor.signDocument(binderFile, callbacks.signWithAnnotation, response, new SignatureFileForTextCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignFileControllerImpl.TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
        if (callbacks.view != null) {
            callbacks.view.hideProgress();
            callbacks.view.onDrawingStarted();
        }
    }
}
