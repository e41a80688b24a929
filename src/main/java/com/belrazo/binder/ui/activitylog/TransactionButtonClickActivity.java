package com.belrazo.binder.ui.activitylog;

/**
 * An action taken on a transaction, for the activity log (serialized to JSON).
 */
public class TransactionButtonClickActivity {
    private String title;
    private String subtitle;
    private String assignee;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
}
