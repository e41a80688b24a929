/*
 * Presenter that is initialized with a Board and fetches receipts for one feed.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;

public interface ReadReceiptsPresenter extends Presenter<ReadReceiptsView, Board> {
    void fetchReceipts(Feed feed);

}
