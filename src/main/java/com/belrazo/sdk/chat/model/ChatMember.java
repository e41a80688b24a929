package com.belrazo.sdk.chat.model;

/**
 * A member of a chat as the SDK hands it to the host app.
 */
public interface ChatMember {
    String getUserId();
}
