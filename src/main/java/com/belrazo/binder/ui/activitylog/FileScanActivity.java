/*
 * Holds the details of one scanned file, filled only through setters and with no getters, so its
 * fields are read only by whatever serializes it.
 */
package com.belrazo.binder.ui.activitylog;

/**
 * A scanned file, for the activity log (serialized to JSON).
 */
public class FileScanActivity {
    private String file_name;
    private String url;
    private String boardId;
    /**
     * Stays 0 if setResourceSequence is never called, and each unset String field stays null.
     */
    private long resourceSequence;
    private String type;
    private String conversationName;

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setResourceSequence(long resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }
}
