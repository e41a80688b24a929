/*
 * View contract that receives reset errors and failures, the reset result, and the enabled and
 * sending state of the continue button.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.core.mvp.BaseView;

interface SetNewPasswordView extends BaseView {
    void onResetError(int errorCode, String errorMessage);

    void showResetResult(String mepEglError, boolean success);

    void onResetFailure(int vcodeFailed, String message);

    void setContinueEnabled(boolean enable,boolean sendingRequest);
}
