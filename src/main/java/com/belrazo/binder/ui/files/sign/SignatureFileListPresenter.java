/*
 * Presenter contract for the signature file list, bound to a UserBinderVO. It can view, sign, sign
 * with initials, decline with a reason or discard a file, and it exposes the Board used for row
 * state and navigation.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.vo.UserBinderVO;

public interface SignatureFileListPresenter extends Presenter<SignatureView, UserBinderVO> {

    void viewFile(SignatureFile signatureFile);

    void signFile(SignatureFile signatureFile);

    void declineFile(SignatureFile signatureFile, String reason);

    void signFileWithInitials(SignatureFile sigFile);

    /**
     * Deletes the signature file.
     */
    void discardFile(SignatureFile signatureFile);

    Board getBoard();
}
