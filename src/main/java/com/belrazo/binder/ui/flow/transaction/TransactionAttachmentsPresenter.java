/*
 * Supplies the review screen with the mandatory reads of one step action. The fragment sets the
 * transaction, then selectStep resolves the step and action by id, then attachView registers on
 * the default EventBus and loads the rows. In another order, loadAttachments finds a piece missing
 * and shows nothing. Payloads of type 209 carry a MandatoryReadAttachmentVO and reach the view as
 * reviewed; cleanup unregisters from the bus.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 控制Workflow在Review and Send中的逻辑处理
 */
public class TransactionAttachmentsPresenter extends BasePresenter<TransactionAttachmentsView, WorkflowTask> {
    private WorkflowTask binderTransaction;

    private WorkflowTask.TaskStep step;

    private WorkflowTask.StepAction stepAction;

    private void loadAttachments() {
        // Silently skips until the transaction, step and action are all resolved.
        if (this.binderTransaction != null && this.step != null && this.stepAction != null) {
            List<WorkflowTask.MandatoryRead> attachments = this.binderTransaction.getMandatoryReadAttachments(step, stepAction);
            if (this.view != null) {
                this.view.showAttachments(attachments);
            }
        }
    }

    public void cleanup() {
        super.cleanup();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setEntity(WorkflowTask binderTransaction) {
        this.binderTransaction = binderTransaction;
    }

    public void initialize(WorkflowTask binderTransaction) {
        setEntity(binderTransaction);
    }

    @Override
    public void attachView(TransactionAttachmentsView view) {
        super.attachView(view);
        EventBus.getDefault().register(this);
        loadAttachments();
    }

    public void selectStep(String stepId, String stepActionId) {
        // An empty id returns at once, leaving any earlier selection in place; an unmatched step
        // id also leaves the step as it was.
        if (TextUtils.isEmpty(stepId) || TextUtils.isEmpty(stepActionId)) {
            return;
        }

        if (binderTransaction != null) {
            for (WorkflowTask.TaskStep step : this.binderTransaction.getSteps()) {
                if (TextUtils.equals(step.getId(), stepId)) {
                    this.step = step;
                    break;
                }
            }
        }

        if (step != null) {
            // The action is searched only within the resolved step, so an action id from another
            // step is not found.
            for (WorkflowTask.StepAction stepAction : this.step.getActions()) {
                if (TextUtils.equals(stepAction.id, stepActionId)) {
                    this.stepAction = stepAction;
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        int type = payload.getType();
        // Other payload types are ignored; without a view, the reviewed attachment is dropped.
        if (type == 209) {
            if (this.view != null) {
                MandatoryReadAttachmentVO attachmentVO = (MandatoryReadAttachmentVO) payload.getTarget();
                this.view.onAttachmentReviewed(attachmentVO);
            }
        }
    }
}
