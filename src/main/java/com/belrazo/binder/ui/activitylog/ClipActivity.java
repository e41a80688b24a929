/*
 * Holds one clip's fields, each stored unchanged by its setter; there are no getters and no
 * checks, so nulls and empty strings stay as given.
 */
package com.belrazo.binder.ui.activitylog;

/**
 * A recorded clip, for the activity log (serialized to JSON).
 */
public class ClipActivity {
    private String fileName;
    private String url;
    private String boardId;
    /**
     * Stays 0 unless setResourceSequence is called.
     */
    private long resourceSequence;
    private String type;
    private String conversationName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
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
