/*
 * Builds text and views for workflow and feed items. addAssigneeView inflates one row per workflow
 * step with avatar, step number, assignee name and a status label. getFeedMessage and
 * getTransactionMessage map a feed's numeric type to a localized sentence through the
 * BinderAppManager string helpers. A row's label is chosen in a fixed order: whether the caller
 * shows the completed view, then the step's own status, then the whole task's status, and finally
 * the step's position against the current and up-next orders. Finished, declined, expired,
 * canceled and no-action rows are greyed with the disable color and a disabled avatar.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.entity.WorkflowTask.ActionLog;
import com.belrazo.binder.model.entity.WorkflowTask.TaskStep;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.util.FileNameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FeedItemUtils {
    /**
     * stepIndex is both the number shown in the row and the value compared with upNextOrder, while
     * currentStepOrder is compared with the step's own getOrder(). A null taskStep yields a row
     * with only the step number set.
     */
    public static void addAssigneeView(Context ctx, ViewGroup parent, WorkflowTask task, TaskStep taskStep, int currentStepOrder, int stepIndex, int upNextOrder, boolean isInCompletedView) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The row is inflated without a root and is only added to parent at the very end, after
        // every view in it has been filled in; without a parent it is neither attached nor
        // returned.
        View assigneeView = inflater.inflate(R.layout.layout_transaction_assignee_item_2, null, false);
        MXAvatarImageView ivAvatar = (MXAvatarImageView) assigneeView.findViewById(R.id.iv_avatar);
        ImageView ivStatus = (ImageView) assigneeView.findViewById(R.id.iv_status);
        TextView tvStatus = (TextView) assigneeView.findViewById(R.id.tv_status);
        TextView tvStepNumber = (TextView) assigneeView.findViewById(R.id.tv_order_num);
        TextView tvName = (TextView) assigneeView.findViewById(R.id.tv_assign_name);
        tvStepNumber.setText(String.valueOf(stepIndex));
        // Avatar and name are filled only when the step has an assignee; the URL comes from
        // AvatarUtils and the initials serve as the fallback text.
        Member user = taskStep != null ? taskStep.getAssignee() : null;
        if (user != null) {
            ivAvatar.setAvatar(AvatarUtils.getAvatarUrl(user), ContactNameUtils.getInitialsOrDefault(user));
            ivAvatar.setEnabled(true);
            tvName.setText(ContactNameUtils.getTeamOrActorName(user));
        }
        if (taskStep != null) {
            // In the completed view any recorded action log marks the step Completed, whatever the
            // task status. Only steps without logs fall through to the task-level labels for
            // status 50 (expired) and 40 (canceled); the rest read Waiting and keep their normal
            // colors.
            if (isInCompletedView) {
                ivStatus.setVisibility(View.GONE);
                List<ActionLog> logs = taskStep.getActionLogs();
                // Status, name and step number are all recolored so the whole row reads as
                // inactive; the same three calls recur in every greyed branch below.
                if (logs != null && !logs.isEmpty()) {
                    tvStatus.setText(ctx.getString(R.string.Completed));
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                } else if (task.getStatus() == 50) {
                    tvStatus.setText(ctx.getString(R.string.Transaction_expired_));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                } else if (task.getStatus() == 40) {
                    tvStatus.setText(ctx.getString(R.string.Transaction_canceled));
                    ivStatus.setVisibility(View.GONE);
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                } else {
                    tvStatus.setText(ctx.getString(R.string.Waiting_));
                }
            } else {
                // Outside the completed view the step's own status is tested first: 20 shows the
                // done icon with Completed and 30 the cancel icon with Declined, both greyed.
                int stepStatus = taskStep.getStatus();
                if (stepStatus == 20) {
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.drawable.ic_progress_done);
                    tvStatus.setText(ctx.getString(R.string.Completed));
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                } else if (stepStatus == 30) {
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.drawable.ic_progress_cancel);
                    tvStatus.setText(ctx.getString(R.string.Declined));
                    ivAvatar.setEnabled(false);
                    tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                } else {
                    // Any other step status takes its label from the task: 30 gives No action
                    // required, 50 expired and 40 canceled, all greyed with the icon hidden.
                    // Otherwise the step is still live and gets a position label.
                    tvStatus.setVisibility(View.VISIBLE);
                    if (task.getStatus() == 30) {
                        tvStatus.setText(ctx.getString(R.string.No_action_required));
                        ivStatus.setVisibility(View.GONE);
                        ivAvatar.setEnabled(false);
                        tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    } else if (task.getStatus() == 50) {
                        tvStatus.setText(ctx.getString(R.string.Transaction_expired_));
                        ivStatus.setVisibility(View.GONE);
                        ivAvatar.setEnabled(false);
                        tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    } else if (task.getStatus() == 40) {
                        tvStatus.setText(ctx.getString(R.string.Transaction_canceled));
                        ivStatus.setVisibility(View.GONE);
                        ivAvatar.setEnabled(false);
                        tvStatus.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvName.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                        tvStepNumber.setTextColor(ctx.getResources().getColor(R.color.color_transaction_disable));
                    } else if (currentStepOrder == taskStep.getOrder()) {
                        tvStatus.setText(ctx.getString(R.string.In_progress_));
                    } else if (upNextOrder == stepIndex - 1) {
                        tvStatus.setText(ctx.getString(R.string.Up_Next));
                    } else {
                        tvStatus.setText(ctx.getString(R.string.Waiting_));
                    }
                }
            }
        }
        if (parent != null) {
            parent.addView(assigneeView);
        }
    }

    /**
     * Returns null for any type not listed and for signature cases that set nothing, so callers
     * must handle a null message. fullName is resolved once from the feed's actor and fills the
     * first placeholder of most templates; types 610 and 804 and some signature statuses use a
     * plain localized string instead.
     */
    public static String getFeedMessage(Feed feed) {
        String fullName = com.belrazo.binder.ui.util.ContactNameUtils.getActorFullNameFromFeed(feed);
        String message = null;
        ReferencingFile path;
        String name;
        int type = feed.getType();
        switch (type) {
            case 104:
            case 262:
                message = BinderAppManager.getFormattedString(R.string.deleted_a_message_, fullName);
                break;
            case 230:
                message = BinderAppManager.getFormattedString(R.string.added_an_annotation, fullName);
                break;
            case 240:
                message = BinderAppManager.getFormattedString(R.string.updated_the_note, fullName);
                break;
            // Type 604: when the first affected user is missing or has an empty name, the
            // assignee-removed text is used. Otherwise the text depends on whether that user is
            // the current user, and for someone else the feed initials fill the second
            // placeholder.
            case 604:
                User2 eu = feed.getFirstEffectedUser();
                String assignee = com.belrazo.binder.ui.util.ContactNameUtils.getFeedInitials(feed);
                if (eu != null && !StringUtils.isEmpty(eu.getName())) {
                    if (eu.isMyself()) {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Assigned_To_You, fullName);
                    } else {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Assigned_To_Someone, fullName, assignee);
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_removed_the_assignee, fullName);
                }
                break;
            case 607:
                long dueDate = 0;
                if (type == 607) {
                    TodoItem2 todo = feed.getActivityTodo();
                    if (todo != null) {
                        dueDate = todo.getDueTime();
                    }
                } else {
                    dueDate = feed.getFeedActivityFlow().getDueTime();
                }
                if (dueDate == 0) {
                    message = BinderAppManager.getFormattedString(R.string.removed_the_due_date, fullName);
                } else {
                    String formattedDueDate = AppUtils.formatTimestamp(dueDate);
                    message = BinderAppManager.getFormattedString(R.string.set_a_due_date_x, fullName, formattedDueDate);
                }
                break;
            case 610:
                message = BinderAppManager.getLocalizedString(R.string.flow_activity_due_today);
                break;
            case 608:
                message = com.belrazo.binder.ui.app.BinderAppManager.getFormattedString(R.string.Msg_Completed_Todo, fullName);
                break;
            case 609:
                message = BinderAppManager.getFormattedString(R.string.Msg_Reopened_Todo, fullName);
                break;
            case 602:
                message = BinderAppManager.getFormattedString(R.string.Feed_Todo_Updated, fullName);
                break;
            case 270:
            case 1202:
                message = BinderAppManager.getFormattedString(R.string.Msg_Flow_Rename_File, fullName);
                break;
            case 806:
                message = BinderAppManager.getFormattedString(R.string.Msg_Rename_Meet, fullName);
                break;
            case 606:
                path = feed.getTodoReference();
                name = FileNameUtils.getFileName(path);
                message = BinderAppManager.getFormattedString(R.string.Msg_Delete_Attachment, fullName, name);
                break;
            case 802:
                message = BinderAppManager.getFormattedString(R.string.started_the_meet, fullName);
                break;
            case 803:
                message = BinderAppManager.getFormattedString(R.string.ended_the_meet, fullName);
                break;
            case 805:
                message = BinderAppManager.getFormattedString(R.string.canceled_the_meet, fullName);
                break;
            case 801:
                message = BinderAppManager.getFormattedString(R.string.Msg_Reschedule_in_Flow, fullName);
                break;
            case 804:
                message = BinderAppManager.getLocalizedString(R.string.Msg_Recording_Ready_in_Flow);
                break;
            // Type 1200 switches on the signature file's status. 20 gives the created text, and 0
            // gives the signed text only once the feed's signee is completed. 30 gives the signed
            // text for a self-sign feed and the completed text otherwise, 40 gives the decline
            // text, and any other status leaves the message null.
            case 1200:
                int status = feed.getFeedSignatureFile().getStatus();
                switch (status) {
                    case 20:
                        message = BinderAppManager.getLocalizedString(R.string.Created_a_document_to_sign);
                        break;
                    case 0:
                        if (feed.getFeedSignatureSignee().isCompleted()) {
                            message = BinderAppManager.getFormattedString(R.string.signed_a_file, fullName);
                        }
                        break;
                    case 30:
                        message = feed.isFeedSelfSign() ? BinderAppManager.getFormattedString(R.string.signed_a_file, fullName) : BinderAppManager.getLocalizedString(R.string.Signature_of_this_document_completed);
                        break;
                    case 40:
                        message = BinderAppManager.getFormattedString(R.string.decline_to_sign, fullName);
                        break;
                }
                break;
            case 1201:
                message = BinderAppManager.getFormattedString(R.string.deleted_a_file, fullName);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * The empty starting value is what unhandled types and unmet conditions return, unlike the
     * null from getFeedMessage.
     */
    public static String getTransactionMessage(Feed feed) {
        String message = "";
        switch (feed.getType()) {
            // Type 1222 needs a transaction, and uses the display status when it is not empty or
            // when there are no steps. Its text field fills the updated template, and optString
            // gives an empty string when the field is absent. With an empty display status and a
            // step list, or with no display status object, the result stays empty.
            case 1222:
                if (feed.getTransaction() != null) {
                    List<TaskStep> steps = feed.getTransactionSteps();
                    if (!feed.isEmptyDisplayStatus() || steps == null) {
                        JSONObject status = feed.getDisplayStatus();
                        if (status != null) {
                            String text = status.optString("text");
                            message = BinderAppManager.getFormattedString(R.string.Transaction_Updated, text);
                        }
                        break;
                    }
                }
                break;
            case 1225:
                // Type 1225 delegates to FeedItemUtil, a separate helper from this class.
                message = com.belrazo.binder.ui.util.FeedItemUtil.getTransactionButtonText(feed);
                break;
            case 1227:
                message = BinderAppManager.getLocalizedString(R.string.Transaction_expired);
                break;
        }
        return message;
    }

    /**
     * The dismiss callback is empty, so closing the alert triggers nothing else.
     */
    public static void showTransactionExpiredAlert(Context context) {
        MXAlertDialog.showAlertWithTitle(context, context.getString(R.string.The_transaction_has_expired),
                context.getString(R.string.No_action_can_be_performed), R.string.Dismiss, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                    }
                });
    }
}
