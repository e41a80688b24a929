/*
 * Presenter contract for the decline screen, bound to a BinderObjectVO, with a setter for the
 * watched signature file.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.vo.BinderObjectVO;

public interface DeclineReasonPresenter extends Presenter<DeclineReasonView, BinderObjectVO> {
    void setSignatureFile(SignatureFile signatureFile);
}
