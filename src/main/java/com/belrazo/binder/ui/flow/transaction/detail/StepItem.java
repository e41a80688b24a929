package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.WorkflowTask;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a transaction's progress: the steps sharing an order number (a step group), with
 * the group's settings when the transaction defines them. Step statuses: below 20 pending (10 =
 * an action is being processed), 20 completed, 30 declined.
 */
public class StepItem {
    private final int order;
    private final WorkflowTask.StepGroup group;
    private final List<WorkflowTask.TaskStep> steps;

    public StepItem(int order, WorkflowTask.StepGroup group, List<WorkflowTask.TaskStep> steps) {
        this.order = order;
        this.group = group;
        this.steps = steps == null ? new ArrayList<WorkflowTask.TaskStep>() : steps;
    }

    public int getOrder() {
        return order;
    }

    /** The order doubles as the row's sequence: the current row is the one whose order is current. */
    public int getSequence() {
        return order;
    }

    public List<WorkflowTask.TaskStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    /** How many completed steps finish the group: the group's required assignees, else every step. */
    private int getRequiredCount() {
        if (group != null && group.getRequiredAssignees() > 0) {
            return Math.min(group.getRequiredAssignees(), steps.size());
        }
        return steps.size();
    }

    /**
     * 30 when a step was declined, 20 when enough steps are completed, 10 while an action is being
     * processed, else the lowest step status (0: waiting for action).
     */
    public int getStatus() {
        int completed = 0;
        int lowest = Integer.MAX_VALUE;
        boolean processing = false;
        for (WorkflowTask.TaskStep step : steps) {
            int status = step.getStatus();
            if (status == 30) {
                return 30;
            }
            if (status >= 20) {
                completed++;
            } else if (status == 10) {
                processing = true;
            }
            lowest = Math.min(lowest, status);
        }
        if (steps.isEmpty() || completed >= getRequiredCount()) {
            return 20;
        }
        return processing ? 10 : lowest;
    }

    public boolean isCompleted() {
        return getStatus() == 20;
    }

    public boolean isDeclined() {
        return getStatus() == 30;
    }

    private WorkflowTask.TaskStep getMyStep() {
        for (WorkflowTask.TaskStep step : steps) {
            Member assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                return step;
            }
        }
        return null;
    }

    /** True when the current user has a step in this group. */
    public boolean isMe() {
        return getMyStep() != null;
    }

    /** The current user's step in this group, else the group's first step. */
    public WorkflowTask.TaskStep getStep() {
        WorkflowTask.TaskStep mine = getMyStep();
        if (mine != null) {
            return mine;
        }
        return steps.isEmpty() ? null : steps.get(0);
    }

    /** The current user may act here: the group is not finished and their own step is not either. */
    public boolean isActionable() {
        WorkflowTask.TaskStep mine = getMyStep();
        return mine != null && mine.getStatus() < 20 && getStatus() < 20;
    }

    public Member getAssignee() {
        WorkflowTask.TaskStep step = getStep();
        return step == null ? null : step.getAssignee();
    }

    /** The avatar shown for an expanded group: its first assignee. */
    public Member getContact() {
        return steps.isEmpty() ? null : steps.get(0).getAssignee();
    }

    /** A group of several steps is shown expanded (name, progress bar, opens its own detail). */
    public boolean isExpanded() {
        return steps.size() > 1;
    }

    public String getName() {
        if (group != null && group.getGroupName() != null && !group.getGroupName().isEmpty()) {
            return group.getGroupName();
        }
        StringBuilder names = new StringBuilder();
        for (WorkflowTask.TaskStep step : steps) {
            Member assignee = step.getAssignee();
            if (assignee == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(com.belrazo.binder.ui.util.ContactNameUtils.getTeamOrActorName(assignee));
        }
        return names.toString();
    }
}
