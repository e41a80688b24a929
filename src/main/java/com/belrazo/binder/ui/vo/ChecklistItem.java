package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Task;

import java.util.List;

/**
 * A row of a checklist editor: a saved task (type 0) or a new line typed by the user (type 1).
 * Its text and checked state come from the task until the user edits the text.
 */
public class ChecklistItem {
    private final int type;
    private Task task;
    private String text;
    private List<String> assignees;
    private boolean selected;

    public ChecklistItem(int type) {
        this.type = type;
    }

    public static ChecklistItem fromTask(Task task) {
        ChecklistItem item = new ChecklistItem(0);
        item.setTask(task);
        return item;
    }

    public int getType() {
        return type;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
        this.text = task != null ? task.getName() : null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return task != null && task.isCompleted();
    }

    public boolean isSelected() {
        return selected;
    }

    public List<String> getAssignees() {
        return assignees;
    }

    /**
     * The users @-mentioned in the text, who get the task.
     */
    public void setAssignees(List<String> assignees) {
        this.assignees = assignees;
    }

    public void setMentions(List<String> mentions) {
        setAssignees(mentions);
    }
}
