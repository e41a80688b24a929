/*
 * Declares single-method callbacks for completion, a chat with a user or sequence number, a chat
 * view with its context, an integer result and a plain action, plus the one method a delegate has
 * for registering a done listener.
 */
package com.belrazo.mepsdk;

import android.content.Context;

import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.common.model.User;

public interface ClientDelegate {
    public interface DoneListener {
        void onDone();
    }
    public interface ChatUserListener {
        void onChatUser(MEPChat chat, User user);
    }
    public interface ChatSequenceListener {
        void onChatSequence(MEPChat chat, long sequence);
    }
    public interface ChatViewListener {
        void onChatView(Context context, MEPChat chat);
    }
    public interface CodeListener {
        void onCode(int result);
    }
    public interface Action {
        void perform();
    }
    void setEventListener(DoneListener listener);
}
