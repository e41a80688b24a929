package com.belrazo.sdk.meet.impl;

import android.os.Parcel;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

/**
 * A Meet over the meet's binder entry; parcelled as the entry's ids.
 */
public class MeetImpl implements Meet {
    private final UserBinder userBinder;

    public MeetImpl(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * The meet's id (its session key), what a meet is joined by.
     */
    @Override
    public String getId() {
        return userBinder.getMeetSessionKey();
    }

    /**
     * The meet's name.
     */
    @Override
    public String getTopic() {
        return userBinder.getName();
    }

    /**
     * Null while the meet has no host.
     */
    @Override
    public User getHost() {
        Member host = userBinder.getHost();
        return host == null ? null : new UserImpl(host);
    }

    /**
     * A UC meet is a call (audio or video with chosen people) rather than a scheduled meet.
     */
    @Override
    public boolean isUCMeet() {
        return userBinder.isUCMeet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userBinder.getObjectId());
        dest.writeString(userBinder.getId());
    }

    public static final Creator<MeetImpl> CREATOR = new Creator<MeetImpl>() {
        @Override
        public MeetImpl createFromParcel(Parcel in) {
            return new MeetImpl(new UserBinder(in.readString(), in.readString()));
        }

        @Override
        public MeetImpl[] newArray(int size) {
            return new MeetImpl[size];
        }
    };
}
