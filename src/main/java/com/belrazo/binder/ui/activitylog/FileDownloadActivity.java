/*
 * Holds one download's fields, each stored unchanged by its setter; boardId is the only field with
 * a getter.
 */
package com.belrazo.binder.ui.activitylog;

/**
 * A downloaded file, for the activity log (serialized to JSON).
 */
public class FileDownloadActivity {
    private int pageType;
    /**
     * The underscore in the name carries over to its setter, setFile_name.
     */
    private String file_name;
    /**
     * A String here, unlike the long fileSequence, so its value is kept as text.
     */
    private String resourceSequence;
    private String boardId;
    private long fileSequence;
    private String type;
    /**
     * Unset fields keep Java's defaults: false here, 0 for pageType and fileSequence, and null for
     * the strings.
     */
    private boolean signature;
    private String conversationName;

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setResourceSequence(String resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setFileSequence(long fileSequence) {
        this.fileSequence = fileSequence;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }
}
