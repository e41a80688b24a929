/*
 * Receives a feed's full receipt list, and updates for single members, from the read receipts
 * presenter.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.interactor.BoardInteractor3;

import java.util.List;

public interface ReadReceiptsView extends BaseView {

    void onMemberChanged(BoardInteractor3.MemberEntry memberEntry);

    void setReceipts(List<BoardInteractor3.MemberEntry> items);
}
