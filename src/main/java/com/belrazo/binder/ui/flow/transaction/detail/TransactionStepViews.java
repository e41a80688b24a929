/*
 * Builds the step rows of a workflow task's detail screen. buildStepGroups turns the task's flat
 * step list into one StepItem per order value and attaches the StepGroup with the same order.
 * countStepMode classifies that list into a mode code. addStepView reads modes 1 and 2 in that
 * same sense when it inflates one row per item. Each row's layout, label text, colours and
 * progress bar come from the mode, the item's status, the task's status and which sequence is
 * current, and the finished row is appended to the parent.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionStepViews {

    // 0: no groups, 1: a single group, 2: only multi-step groups, 3: only single-step groups, 4: mixed
    public static int countStepMode(List<StepItem> chatProviders) {
        if (chatProviders == null || chatProviders.isEmpty()) {
            return 0;
        }
        if (chatProviders.size() == 1) {
            return 1;
        }
        int signCount = 0, preparationCount = 0;
        for(StepItem item : chatProviders){
            // A group with zero steps counts as multi-step, because only a size of exactly 1
            // counts as single.
            if (item.getSteps().size() == 1) {
                signCount ++;
            } else {
                preparationCount ++;
            }
        }
        if (signCount == chatProviders.size()) {
            return 3;
        } else if (preparationCount == chatProviders.size()) {
            return 2;
        } else {
            return 4;
        }
    }

    // Groups the steps by their order, keeping the order in which each order value first appears
    public static List<StepItem> buildStepGroups(List<WorkflowTask.StepGroup> taskStepGroups, List<WorkflowTask.TaskStep> taskSteps) {
        List<StepItem> stepGroups = new ArrayList<>();
        // HashMap keeps no insertion order, so this list records the order in which each order
        // value first appears.
        List<String> orderList = new ArrayList<>();
        Map<String, List<WorkflowTask.TaskStep>> stepsMap = new HashMap<>();
        for (WorkflowTask.TaskStep taskStep : taskSteps) {
            String order = String.valueOf(taskStep.getOrder());
            if (stepsMap.containsKey(order)) {
                stepsMap.get(order).add(taskStep);
            } else {
                List<WorkflowTask.TaskStep> steps = new ArrayList<>();
                steps.add(taskStep);
                stepsMap.put(order, steps);
                orderList.add(order);
            }
        }

        for (String order : orderList) {
            WorkflowTask.StepGroup stepGroup = null;
            if (taskStepGroups != null) {
                Iterator<WorkflowTask.StepGroup> iterator = taskStepGroups.iterator();
                while (iterator.hasNext()) {
                    WorkflowTask.StepGroup taskStepGroup = iterator.next();
                    // TextUtils.equals compares the two strings and also accepts nulls.
                    if (TextUtils.equals(String.valueOf(taskStepGroup.getOrder()), order)) {
                        stepGroup = taskStepGroup;
                        break;
                    }
                }
            }
            stepGroups.add(new StepItem(Integer.parseInt(order), stepGroup, stepsMap.get(order)));
        }
        return stepGroups;
    }

    /**
     * Shows the text in color over a background tinted with the same colour by a MULTIPLY filter
     * at alpha 0x19, which is 25 of 255, about a tenth. The background must be a GradientDrawable,
     * or the cast throws ClassCastException.
     */
    private static void setTintedLabel(TextView view, String text, int color) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text);
        view.setTextColor(color);
        Drawable background = view.getBackground();
        ((GradientDrawable)background).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        background.setAlpha(0x19);
    }

    /**
     * Shows the text in color on a background filled solidly with backgroundColor. The background
     * must be a GradientDrawable, and its alpha is left unchanged.
     */
    private static void setSolidLabel(TextView view, String text, int color, int backgroundColor) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text);
        view.setTextColor(color);
        Drawable background = view.getBackground();
        ((GradientDrawable)background).setColor(backgroundColor);
    }

    /**
     * transactionStep is the sequence of the task's current step, position is the number shown on
     * the row, and mode uses countStepMode's codes. Rows are inflated without a parent, so the
     * layout root's own layout parameters are not applied; addView at the end gives the row
     * default ones.
     */
    public static void addStepView(final Context context, ViewGroup parent, final WorkflowTask task, final StepItem chat, final int transactionStep, int position, int count, int mode) {
        if (parent == null) {
            return;
        }
        View itemView;
        // With a single group, an item status below 20 picks the in-progress layout with its index
        // hidden. Any other status picks the regular layout with the order number hidden.
        if (mode == 1) {
            if(chat.getStatus() < 20){
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                itemView.findViewById(R.id.layout_index).setVisibility(View.GONE);
            }else{
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
                itemView.findViewById(R.id.tv_order_num).setVisibility(View.GONE);
            }
        } else if (transactionStep == chat.getSequence() && task.getStatus() < 30) {
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
        }  else {
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
        }

        // These lookups run on whichever layout was inflated. Several of the results are
        // null-checked below before use.
        TextView orderNumView = (TextView) itemView.findViewById(R.id.tv_order_num);
        MXCoverView avatarView = (MXCoverView) itemView.findViewById(R.id.iv_avatar);
        TextView assigneeView = (TextView) itemView.findViewById(R.id.tv_assign_name);
        TextView statusView = (TextView) itemView.findViewById(R.id.trans_step_label);
        ImageView selectImageView = (ImageView) itemView.findViewById(R.id.iv_right);
        TextView meView = (TextView) itemView.findViewById(R.id.tv_you);
        MXGroupStepsProgressView progressView = (MXGroupStepsProgressView) itemView.findViewById(R.id.trans_group_step_progress);
        // Label precedence: item status 20 shows Completed and 30 shows CANCELED. After that, task
        // status 30 shows Completed, 50 shows Expired and 40 shows CANCELED; anything else shows
        // In Progress. For example, item status 10 with task status 50 gives a grey solid Expired
        // label.
        if (mode == 1) {
            assigneeView.setText(ContactNameUtils.getTeamOrActorName(chat.getAssignee()));
            avatarView.setVisibility(View.VISIBLE);
            AvatarBinder.bindAvatar(avatarView, chat.getAssignee(), false);

            if (chat.getStatus() == 20) {
                setTintedLabel(statusView, BinderAppManager.getLocalizedString(R.string.Completed), BinderAppManager.getColor2(R.color.mxGreen));
            } else if(chat.getStatus() == 30){
                setSolidLabel(statusView, BinderAppManager.getLocalizedString(R.string.CANCELED), BinderAppManager.getColor2(R.color.mxGrey40), BinderAppManager.getColor2(R.color.mxGrey08));
            } else if (task.getStatus() == 30) {
                setTintedLabel(statusView, BinderAppManager.getLocalizedString(R.string.Completed), BinderAppManager.getColor2(R.color.mxGreen));
            } else if (task.getStatus() == 50) {
                setSolidLabel(statusView, BinderAppManager.getLocalizedString(R.string.Expired), BinderAppManager.getColor2(R.color.mxGrey40), BinderAppManager.getColor2(R.color.mxGrey08));
            } else if (task.getStatus() == 40) {
                setSolidLabel(statusView, BinderAppManager.getLocalizedString(R.string.CANCELED), BinderAppManager.getColor2(R.color.mxGrey40), BinderAppManager.getColor2(R.color.mxGrey08));
            } else {
                setTintedLabel(statusView, BinderAppManager.getLocalizedString(R.string.In_Progress), BinderAppManager.getColor2(R.color.mxBlue));
            }
            if (selectImageView != null) {
                selectImageView.setVisibility(View.GONE);
            }
            if(progressView != null){
                progressView.setVisibility(View.GONE);
            }
        } else {

            // Mode 2 (multi-step groups only) hides the avatar; every other mode shows it.
            if (mode == 2) {
                if (avatarView != null) {
                    avatarView.setVisibility(View.GONE);
                }
            } else {
                if (avatarView != null) {
                    avatarView.setVisibility(View.VISIBLE);
                }
            }
            orderNumView.setText(String.valueOf(position));
            // Expanded rows show the group's contact and name, a progress bar or a status label,
            // and open the detail screen on click. Collapsed rows show the assignee and a label
            // only.
            if (chat.isExpanded()) {
                AvatarBinder.bindAvatar(avatarView, chat.getContact(), false);
                assigneeView.setText(chat.getName());
                selectImageView.setVisibility(View.VISIBLE);
                // Passed to setProgress with the group's step count. When the task status is 30,
                // it is raised to the step count so the bar is full: a 4-step group gives
                // setProgress(4, 4).
                int stepOrder = chat.getOrder();

                // Only the Declined, Expired and Canceled branches set a name. When it stays
                // empty, the progress bar is shown instead of a label.
                String statusName = "";
                int stepTextColor = 0;
                int labelColor = 0;
                // progress state 100 marks the group as finished, 200 as the current step
                if (chat.isCompleted()) {
                    stepTextColor = context.getResources().getColor(R.color.mxGreen);
                    if (progressView != null) {
                        progressView.setState(100);
                    }
                } else if (chat.isDeclined()) {
                    statusName = context.getString(R.string.Declined);
                    stepTextColor = context.getResources().getColor(R.color.mxRed);
                } else if (task.getStatus() == 30) {
                    stepTextColor = context.getResources().getColor(R.color.mxGreen);
                    if (progressView != null) {
                        progressView.setState(100);
                    }
                    stepOrder = chat.getStepCount();
                } else if (task.getStatus() == 50) {
                    statusName = context.getString(R.string.Expired);
                    stepTextColor = context.getResources().getColor(R.color.color_transaction_disable);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                } else if (task.getStatus() == 40) {
                    statusName = context.getString(R.string.Canceled);
                    stepTextColor = context.getResources().getColor(R.color.color_transaction_disable);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                } else if (transactionStep == chat.getSequence()) {
                    if (progressView != null) {
                        progressView.setState(200);
                    }
                } else {
                    stepTextColor = context.getResources().getColor(R.color.mxGrey40);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                }
                if(TextUtils.isEmpty(statusName)) {
                    if(progressView != null){
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setProgress(stepOrder, chat.getStepCount());
                    }
                }else if(statusView != null){
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(statusName);
                    // Zero means no background colour was chosen, so Declined gets a red tinted
                    // label. Expired and Canceled get a grey solid one.
                    if (labelColor == 0) {
                        setTintedLabel(statusView, statusName, stepTextColor);
                    } else {
                        setSolidLabel(statusView, statusName, stepTextColor, labelColor);
                    }
                }

                // The "you" badge marks the current user's group, except when the progress view is
                // in state 200. It is tinted dark yellow at alpha 0x1A.
                if(chat.isMe() && progressView.getState() != 200 && meView != null){
                    meView.setVisibility(View.VISIBLE);
                    int stepMeColor = context.getResources().getColor(R.color.mxDarkYellow);
                    Drawable background = meView.getBackground();
                    background.setColorFilter(stepMeColor, PorterDuff.Mode.MULTIPLY);
                    background.setAlpha(0x1A);

                }

                // Opens TransactionDetailFragment with the task, this group's sequence and the
                // current step, so the fragment can tell whether this group is the current one.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.startFragment(context, ActivityNavigator.getActivityClass(8), TransactionDetailFragment.class.getName(), TransactionDetailFragment.newInstance(task, chat.getSequence(), transactionStep), TransactionDetailFragment.class.getSimpleName());
                    }
                });
            } else {
                AvatarBinder.bindAvatar(avatarView, chat.getAssignee(), false);
                assigneeView.setText(ContactNameUtils.getTeamOrActorName(chat.getAssignee()));

                // Uses the same precedence as the expanded branch, but every branch sets a label.
                // For example, with transactionStep 3, sequence 3 and a task status other than 30,
                // 40 or 50, it shows a blue In Progress label and darkens the assignee name.
                String statusName;
                int stepTextColor, labelColor = 0;
                if (chat.isCompleted()) {
                    statusName = context.getString(R.string.Completed);
                    stepTextColor = context.getResources().getColor(R.color.mxGreen);
                } else if (chat.isDeclined()) {
                    statusName = context.getString(R.string.Declined);
                    stepTextColor = context.getResources().getColor(R.color.mxRed);
                } else if (task.getStatus() == 30) {
                    statusName = context.getString(R.string.Completed);
                    stepTextColor = context.getResources().getColor(R.color.mxGreen);
                } else if (task.getStatus() == 50) {
                    statusName = context.getString(R.string.Expired);
                    stepTextColor = context.getResources().getColor(R.color.color_transaction_disable);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                } else if (task.getStatus() == 40) {
                    statusName = context.getString(R.string.Canceled);
                    stepTextColor = context.getResources().getColor(R.color.color_transaction_disable);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                } else if (transactionStep == chat.getSequence()) {
                    statusName = context.getString(R.string.In_Progress);
                    stepTextColor = BinderAppManager.getColor2(R.color.mxBlue);
                    assigneeView.setTextColor(context.getResources().getColor(R.color.mxGrey90));
                } else {
                    statusName = context.getString(R.string.Waiting);
                    stepTextColor = context.getResources().getColor(R.color.mxGrey40);
                    labelColor = context.getResources().getColor(R.color.mxGrey08);
                }

                // Completed, Declined and In Progress get tinted labels; Expired, Canceled and
                // Waiting get grey solid ones. A null statusView falls to setSolidLabel, which
                // returns at once.
                if (statusView != null && labelColor == 0) {
                    setTintedLabel(statusView, statusName, stepTextColor);
                } else {
                    setSolidLabel(statusView, statusName, stepTextColor, labelColor);
                }

                // Collapsed rows show no arrow and get no click listener.
                selectImageView.setVisibility(View.GONE);
            }
        }

        parent.addView(itemView);

    }

}
