/*
 * Holds one created signature request, filled only through setters and with no getters.
 */
package com.belrazo.binder.ui.activitylog;

/**
 * A signature request created, for the activity log (serialized to JSON).
 */
public class SignatureCreatedActivity {
    private String documentName;
    /**
     * Stays 0 when never set.
     */
    private long signatureSequence;
    private String boardId;
    /**
     * Held as a single String; the class neither joins nor splits several names.
     */
    private String assignees;

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setSignatureSequence(long signatureSequence) {
        this.signatureSequence = signatureSequence;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }
}
