package com.belrazo.sdk.chat.model;

/**
 * Content about to be sent to a chat, as the host's content filter sees it.
 */
public interface ChatContent {
    enum ChatContentType {
        File
    }

    long getSize();

    String getExtension();
}
