package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class defines a todo item.
 *
 */
public abstract class TodoItem extends EntityBase {

    protected Feed owner;
    private Member creator;
    private Member assignee;

    /**
     * Returns the type of the todo item.
     *
     * @return the todo type.
     */
    public String getTodoType() {
        return super.getStringProperty("todo_type");
    }

    /**
     * Returns the status of the todo item.
     *
     * @return the status.
     */
    public abstract int getStatus();

    /**
     * Returns whether the todo item is marked or not.
     *
     * @return true if the todo item is marked; false otherwise.
     */
    public boolean isMarked() {
        return getBooleanProperty("is_marked");
    }

    /**
     * Returns the created time for this todo item.
     *
     * @return the created time.
     */
    public abstract long getCreatedTime();

    /**
     * Returns the due date for the todo item.
     *
     * @return the due time of the todo item.
     */
    public abstract long getDueTime();

    /**
     * Returns the name of this todo item.
     * Name is free text about this todo item.
     *
     * @return name
     */
    public String getName() {
        return getStringProperty("name");
    }

    /**
     * Returns whether the todo item is completed or not.
     *
     * @return true if the todo item is completed; false otherwise
     */
    public boolean isCompleted() {
        return getBooleanProperty("is_completed");
    }

    /**
     * Returns the note of the todo item.
     *
     * @return the note.
     */
    public String getNote() {
        return getStringProperty("note");
    }

    /**
     * Returns the binder Id of the todo item.
     *
     * @return the binder Id.
     */
    public abstract String getBinderId();

    /**
     * Returns the attachments of the todo item.
     *
     * @return the list of attachments.
     */
    public abstract List getAttachments();

    /**
     * Returns the assignee of this todo item.
     *
     * @return the assignee.
     * @see com.belrazo.binder.model.entity.Member Member
     */
    public Member getAssignee() {
        String assigneeId = super.getStringProperty("assignee");
        if (!StringUtils.isEmpty(assigneeId)) {
            // The cached Member is kept while the assignee id is unchanged. It is rebuilt when the
            // id changes and dropped when there is no id.
            if (assignee == null || !StringUtils.equals(assignee.getId(), assigneeId)) {
                assignee = new Member();
                assignee.setId(assigneeId);
                assignee.setObjectId(objectId);
            }
        } else {
            assignee = null;
        }

        return assignee;
    }

    /**
     * Returns creator of this todo item.

     * @return the creator.
     * @see com.belrazo.binder.model.entity.Member Member
     */
    public Member getCreator() {
        String creatorId = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // Same caching rule as getAssignee, applied to the creator.
            if (creator == null || !StringUtils.equals(creatorId, creator.getId())) {
                creator = new Member();
                creator.setId(creatorId);
                creator.setObjectId(objectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Returns the order number of this todo item.
     *
     * @return the order number.
     */
    public double getOrderNumber() {
        double orderNum;
        String orderNumStr = super.getStringProperty("order_number");
        // Empty or unparseable text gives 0.0. For example, "2.5" gives 2.5 and "abc" gives 0.
        if (TextUtils.isEmpty(orderNumStr)) {
            orderNum = 0.0;
        } else {
            try {
                orderNum = Double.valueOf(orderNumStr);
            } catch (NumberFormatException nfe) {
                orderNum = 0;
            }
        }

        return orderNum;
    }

    /**
     * Returns the sequence of this todo item in it's binder.
     *
     * @return the sequence.
     */
    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    /**
     * Returns the reminder time for the current user.
     *
     * @return the reminder time.
     */
    public long getReminderTime() {
        return super.getLongProperty("my_reminder_time");
    }

    public long getRemindTime() {
        return getReminderTime();
    }

}
