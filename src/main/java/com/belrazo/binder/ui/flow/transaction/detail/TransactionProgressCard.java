/*
 * Draws a transaction's workflow progress on a card: step rows, a circular progress view with its
 * caption, and action buttons for the step the user can act on. bindSteps groups the steps through
 * TransactionStepViews and can narrow them to one group order. In mode 1 it lays out each step of
 * the first group on its own row; otherwise it walks all items to find the current group. Status
 * 50 or 40 shows as canceled and 30 as done. Buttons appear only for an active transaction whose
 * chosen actionable step has status 0 and is not being processed, and lastStepId carries the last
 * such step from one bind to the next.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.flow.transaction.FileItemListener;
import com.belrazo.binder.ui.flow.transaction.TransactionViewHolder;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TransactionProgressCard extends TransactionViewHolder {
    // Id of the step whose action buttons were shown last
    private String lastStepId = "";
    // Order of the step group this card is limited to (the group row's detail), null for all
    private Integer groupOrder;

    public TransactionProgressCard(Context context, View itemView, FileItemListener listener, TransactionViewHolder.TransactionViewListener transactionViewListener) {
        super(context, itemView, listener, transactionViewListener);
    }

    /**
     * Takes effect at the next bindSteps; null shows every group.
     */
    public void setGroupOrder(Integer groupOrder) {
        this.groupOrder = groupOrder;
    }

    @Override
    public void bindSteps() {
        // A view height of 100 switches to the simplified binding, and nothing below runs.
        if (this.entity.getViewHeight() == 100) {
            this.bindStepsSimple();
            return;
        }
        List<WorkflowTask.TaskStep> steps = this.entity.getSteps();
        List<StepItem> stepItems = TransactionStepViews.buildStepGroups(this.entity.getStepGroups(), steps);
        if (groupOrder != null) {
            // A step group's own detail: only that group, each of its steps on a row (mode 1).
            List<StepItem> group = new ArrayList<StepItem>();
            for (StepItem stepItem : stepItems) {
                if (stepItem.getOrder() == groupOrder) {
                    group.add(stepItem);
                }
            }
            stepItems = group;
        }
        // The mode is worked out after any group filter, so a single kept group can change it.
        int stepMode = TransactionStepViews.countStepMode(stepItems);
        WorkflowTask.TaskStep taskStep = null;
        TransactionProgressView.Status status = TransactionProgressView.Status.PROGRESS;
        int transactionStatus = this.entity.getStatus();
        if (transactionStatus == 50) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (transactionStatus == 40) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (transactionStatus == 30) {
            status = TransactionProgressView.Status.DONE;
        }
        if (this.stepContainer != null) {
            // The holder is rebound, so the previous step views must go before new ones are added.
            this.stepContainer.removeAllViews();
        }
        if (stepItems != null && !stepItems.isEmpty()) {
            int progressCount;
            if (stepMode == 1) {
                // One view per step of the first group
                ArrayList<StepItem> singleStepItems = new ArrayList<StepItem>();
                StepItem stepItem = stepItems.get(0);
                for (WorkflowTask.TaskStep step : stepItem.getSteps()) {
                    // Each step is wrapped in its own StepItem that keeps the group's order, so it
                    // gets its own row and progress unit.
                    StepItem singleItem = new StepItem(stepItem.getOrder(), null, Arrays.asList(step));
                    singleStepItems.add(singleItem);
                }
                progressCount = 0;
                Iterator<StepItem> iterator = singleStepItems.iterator();
                while (iterator.hasNext()) {
                    StepItem singleItem = iterator.next();
                    TransactionStepViews.addStepView(this.context, this.stepContainer, this.entity, singleItem, stepItem.getOrder(), 0, 0, 1);
                    // A step with status 20 or more counts as progressed, so 3 steps with statuses
                    // 20, 0, 20 give 2 of 3.
                    if (singleItem.getStatus() >= 20) {
                        ++progressCount;
                    }
                    // The last actionable step in the group becomes the candidate for the action
                    // buttons.
                    if (!singleItem.isActionable()) continue;
                    taskStep = singleItem.getStep();
                }
                stepItems = singleStepItems;
                singleStepItems.size();
                this.progressView.setMaxNum(singleStepItems.size());
                this.progressView.setProgressNum(progressCount);
            } else {
                Iterator<StepItem> iterator;
                int lastOrder = Integer.MIN_VALUE;
                int groupCount = 0;
                int currentOrder = Integer.MIN_VALUE;
                int currentGroupIndex = 0;
                for (StepItem stepItem : stepItems) {
                    // currentOrder latches onto the order of the first item with status below 20.
                    // Example: orders 1,1,2,3 with statuses 20,20,0,0 give currentOrder 2.
                    if (stepItem.getStatus() < 20 && (currentOrder == Integer.MIN_VALUE || currentOrder == stepItem.getOrder())) {
                        currentOrder = stepItem.getOrder();
                    }
                    // groupCount goes up by one each time the order changes, so in that example it
                    // reads 1,1,2,3.
                    if (stepItem.getOrder() != lastOrder) {
                        ++groupCount;
                        lastOrder = stepItem.getOrder();
                    }
                    if (stepItem.getOrder() == currentOrder) {
                        currentGroupIndex = groupCount;
                    }
                    // Once an actionable step with status below 20 is held, it is kept; until then
                    // each later actionable step replaces the one held.
                    if (!stepItem.isActionable() || taskStep != null && taskStep.getStatus() < 20) continue;
                    taskStep = stepItem.getStep();
                }
                // Progress counts the groups before the current one: in the example
                // currentGroupIndex 2 gives 1. With no unfinished item, currentGroupIndex stays 0
                // and progress is the item count.
                progressCount = currentGroupIndex == 0 ? stepItems.size() : currentGroupIndex - 1;
                if (status == TransactionProgressView.Status.DONE) {
                    progressCount = stepItems.size();
                }
                if (stepItems != null) {
                    int groupIndex = 0;
                    lastOrder = Integer.MIN_VALUE;
                    iterator = stepItems.iterator();
                    while (iterator.hasNext()) {
                        StepItem stepItem = iterator.next();
                        // groupIndex starts at 1 and rises on each order change, so addStepView
                        // can compare it with currentGroupIndex.
                        if (stepItem.getOrder() != lastOrder) {
                            ++groupIndex;
                            lastOrder = stepItem.getOrder();
                        }
                        TransactionStepViews.addStepView(this.context, this.stepContainer, this.entity, stepItem, currentOrder, groupIndex, currentGroupIndex, stepMode);
                    }
                }
                stepItems.size();
                this.progressView.setMaxNum(stepItems.size());
                this.progressView.setProgressNum(progressCount);
            }
            if (status == TransactionProgressView.Status.CANCEL) {
                this.progressCountView.setText(this.context.getString(R.string.Canceled));
                this.progressCountView.setTextColor(this.context.getResources().getColor(R.color.transaction_rejected_border));
            } else if (status == TransactionProgressView.Status.DONE) {
                this.progressCountView.setText(this.context.getString(R.string.Completed));
                this.progressCountView.setTextColor(this.context.getResources().getColor(R.color.transaction_approved_border));
            } else {
                this.progressCountView.setTextColor(this.context.getResources().getColor(R.color.mxGrey40));
                // In progress the caption reads as progressCount out of the item count, in grey.
                this.progressCountView.setText(this.context.getString(R.string.out_of, Integer.valueOf(progressCount), Integer.valueOf(stepItems.size())));
            }
            this.progressView.setMaxNum(stepItems.size());
            this.progressView.setProgressNum(progressCount);
            this.progressView.setStartAngle(-90.0f);
            this.progressView.setStatus(status);
            this.buttonsLayout.setVisibility(View.GONE);
            // Buttons stay hidden for an inactive Transaction or when no actionable step was
            // found.
            if (this.entity instanceof Transaction && !((Transaction) this.entity).isActive() || taskStep == null) return;
            // A step with status 10, or one that TransactionProcessor is already processing, goes
            // to the processing branch below.
            if (taskStep.getStatus() != 10 && !TransactionProcessor.getInstance().isProcessing(this.entity, taskStep)) {
                if (taskStep.getStatus() == 0) {
                    // When the actionable step differs from the one shown last, the app-wide user
                    // group id set is cleared.
                    if (!TextUtils.isEmpty(this.lastStepId) && !TextUtils.equals(this.lastStepId, taskStep.getId())) {
                        BinderAppManager.getInstance().getUserGroupIds().clear();
                    }
                    this.lastStepId = taskStep.getId();
                    this.buttonsLayout.setVisibility(View.VISIBLE);
                    this.processingView.setVisibility(View.GONE);
                    this.actionInProgress = false;
                    this.actionButton1.setVisibility(View.VISIBLE);
                    this.actionButton2.setVisibility(View.VISIBLE);
                    // Status 10 of the whole transaction marks the buttons as pending.
                    boolean isPending = transactionStatus == 10;
                    this.bindActionButtons(this.entity, taskStep, isPending);
                    return;
                }
                // An actionable step with any other status shows no buttons.
                this.buttonsLayout.setVisibility(View.GONE);
                return;
            }
            // While a step is processing, the animation replaces both buttons and actionInProgress
            // is set.
            this.buttonsLayout.setVisibility(View.VISIBLE);
            this.processingView.setVisibility(View.VISIBLE);
            this.processingView.startAnimation();
            this.actionInProgress = true;
            this.actionButton1.setVisibility(View.GONE);
            this.actionButton2.setVisibility(View.GONE);
            return;
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
        super.onClick(view);
    }
}
