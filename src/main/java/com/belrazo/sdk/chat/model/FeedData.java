package com.belrazo.sdk.chat.model;

/**
 * A feed (message) of a chat handed to the host app: the chat and the feed's id or sequence.
 */
public class FeedData {
    private final Chat chat;
    private final String feedID;

    public FeedData(Chat chat, String feedID) {
        this.chat = chat;
        this.feedID = feedID;
    }

    public Chat getChat() {
        return chat;
    }

    public String getFeedID() {
        return feedID;
    }
}
