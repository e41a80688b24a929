/*
 * Wraps a Chat together with its id, a chat type and an active flag, all derived from the chat's
 * user binder when an instance is built. Both constructors run the same two derivations. Only the
 * wrapped chat goes into a parcel, so type and active are recomputed on unparceling rather than
 * carried. The chat must be a ChatImpl, because both derivations cast to it.
 */
package com.belrazo.mepsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;

public class MEPChat implements Parcelable {
    private final Chat chat;
    private boolean active;
    private final String chatId;
    private ChatType type;

    public enum ChatType {
        Normal,
        WeChat,
        WhatsApp
    }

    public MEPChat(final Chat chat) {
        this.chat = chat;
        this.chatId = chat.getId();
        updateChatType(chat);
        updateActiveState(chat);
    }

    private void updateActiveState(final Chat chat) {
        final ChatImpl chatImpl = (ChatImpl) chat;
        final UserBinder binder = chatImpl.getUserBinder();
        if (binder == null) {
            active = false;
        } else {
            // A missing binder or an inactive binder is never active. A social-type chat is active
            // only while its chat status is 0; a non-social chat needs only the binder to be
            // active.
            active = !binder.isInactive() && (!ConversationUtils.hasSocialTypeChat(binder) || ConversationUtils.getChatStatus(binder) == 0);
        }
    }

    private void updateChatType(final Chat chat) {
        final ChatImpl chatImpl = (ChatImpl) chat;
        final UserBinder binder = chatImpl.getUserBinder();

        // A binder that is not a social-type chat is Normal whatever its social type value, and a
        // social chat with an unlisted social type value also falls back to Normal.
        if (binder != null && ConversationUtils.hasSocialTypeChat(binder)) {
            if (binder.getSocialType() == 10) {
                type = ChatType.WeChat;
            } else if (binder.getSocialType() == 30) {
                type = ChatType.WhatsApp;
            } else {
                type = ChatType.Normal;
            }
        } else {
            type = ChatType.Normal;
        }
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + chatId + '\'' +
                ", mType=" + type +
                ", mIsActive=" + active +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the chat is written, which is why the Parcel constructor rebuilds the id, the type
        // and the active flag from it.
        dest.writeParcelable(this.chat, flags);
    }

    /**
     * Reads the chat back with ChatImpl's class loader, then derives the remaining fields just as
     * the public constructor does.
     */
    MEPChat(final Parcel in) {
        this.chat = in.readParcelable(ChatImpl.class.getClassLoader());
        this.chatId = chat.getId();
        updateChatType(chat);
        updateActiveState(chat);
    }

    public static final Creator<MEPChat> CREATOR = new Creator<MEPChat>() {
        @Override
        public MEPChat createFromParcel(final Parcel in) {
            return new MEPChat(in);
        }

        @Override
        public MEPChat[] newArray(final int size) {
            return new MEPChat[size];
        }
    };
}
