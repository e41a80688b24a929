/*
 * Binds the member picker's presenter to SelectMembersView and initializes it with a Board.
 */
package com.belrazo.mepsdk.selectmember;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;

public interface SelectMembersPresenter extends Presenter<SelectMembersView, Board> {
}
