/*
 * Defines the view contract for a board's signature file list: it receives the list, opens a
 * file's detail or signing page, and shows deletion or a failed decline.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface SignatureView extends BaseView {

    void setListItems(List<SignatureFile> items);

    void showFileDetail(Board board, SignatureFile signatureFile);

    void showSignPage(Board board, SignatureFile signatureFile);

    void showFileDeleted();

    void showDeclineFailed();

}
