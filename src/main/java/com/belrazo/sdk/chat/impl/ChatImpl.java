/*
 * Wraps one user-binder entry as a Chat whose id is the entry's board id, and exposes the entry
 * itself through getUserBinder. Parcelling carries only the entry's object id and id, and CREATOR
 * rebuilds a new entry from those two strings.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;

/**
 * A Chat over the user's binder entry; parcelled as the entry's ids.
 */
public class ChatImpl implements Chat {
    private final UserBinder userBinder;

    public ChatImpl(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public String getId() {
        return userBinder.getBoardId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written object id first, then id: the same order in which createFromParcel reads them
        // and passes them to UserBinder.
        dest.writeString(userBinder.getObjectId());
        dest.writeString(userBinder.getId());
    }

    public static final Creator<ChatImpl> CREATOR = new Creator<ChatImpl>() {
        @Override
        public ChatImpl createFromParcel(Parcel in) {
            return new ChatImpl(new UserBinder(in.readString(), in.readString()));
        }

        @Override
        public ChatImpl[] newArray(int size) {
            return new ChatImpl[size];
        }
    };
}
