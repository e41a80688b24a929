/*
 * Screen callbacks from TransactionAttachmentsPresenter: the rows for the chosen step action, and
 * each attachment reported as reviewed by an EventBus payload of type 209.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;

import java.util.List;

public interface TransactionAttachmentsView extends BaseView {
    void onAttachmentReviewed(MandatoryReadAttachmentVO attachmentVO);

    void showAttachments(List<WorkflowTask.MandatoryRead> list);
}
