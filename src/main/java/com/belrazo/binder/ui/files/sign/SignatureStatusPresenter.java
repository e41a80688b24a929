/*
 * Defines the presenter contract for the signature status screen, adding a board setter to the
 * generic presenter.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.vo.BinderFileVO;

public interface SignatureStatusPresenter extends Presenter<SignatureStatusView, BinderFileVO> {

    void setBoard(Board board);
}
