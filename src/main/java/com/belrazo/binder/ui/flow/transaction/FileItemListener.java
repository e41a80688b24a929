package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;

/**
 * What a transaction card asks of its screen beyond the flow card's: open one attachment, or the
 * list of all of them.
 */
public interface FileItemListener extends BaseFileItemHolder.Listener {
    void onAttachmentClick(EntityBase attachment);

    void onTransactionAttachmentsClick();
}
