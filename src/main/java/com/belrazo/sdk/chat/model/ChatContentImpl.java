package com.belrazo.sdk.chat.model;

/**
 * The content the interactors build for the filter: its type, size in bytes and file extension.
 */
public class ChatContentImpl implements ChatContent {
    private ChatContentType type;
    private long size;
    private String extension;

    public void setType(ChatContentType type) {
        this.type = type;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
