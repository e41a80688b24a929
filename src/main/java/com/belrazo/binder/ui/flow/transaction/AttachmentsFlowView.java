/*
 * Callbacks that AttachmentsFlowPresenter drives: attachment lists, step lists from invitee
 * events, share links with a title, errors with code and message, and opening or submitting;
 * showProgress and hideProgress come from FlowView.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.flow.FlowView;

import java.util.List;

public interface AttachmentsFlowView extends FlowView {
    void onCurrentObjectUpdated();

    void showAttachments(List<EntityBase> list);

    void showSteps(List<WorkflowTask.TaskStep> list);

    void showStepsLoaded(List<WorkflowTask.TaskStep> list);

    void showError2(int errorCode, String errorMessage);

    void onSubmitted();

    void showShareLink(String shareUrl, String title);

    void showStepsRefreshed(List<WorkflowTask.TaskStep> invitees);

    void openAttachment(EntityBase entity);
}
