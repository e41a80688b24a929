/*
 * Wraps one user entity as the SDK's User. The getters read the entity on each call, and
 * fetchAvatar turns the entity's picture listener into a callback that receives the result.
 * Parcelling writes only the entity's object id and id, and CREATOR builds a new User2 from them.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

/**
 * A User over a user entity; parcelled as the entity's ids.
 */
public class UserImpl implements User {
    private final User2 user;

    public UserImpl(User2 user) {
        this.user = user;
    }

    @Override
    public String getUserId() {
        return user.getUserId();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getOrgId() {
        return user.getOrgId();
    }

    @Override
    public boolean isMyself() {
        return user.isMyself();
    }

    /**
     * The user entity behind this user.
     */
    public User2 getUserObject() {
        return user;
    }

    @Override
    public void fetchAvatar(final ApiCallback<String> callback) {
        // When the user has no picture, the callback gets 404 and "no picture" at once, on the
        // calling thread, and no request is made.
        if (!user.hasPicture()) {
            callback.onError(404, "no picture");
            return;
        }
        user.uploadPicture4x(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String key, String path) {
                // Any string change reaches the callback as the path, because the key is not
                // checked; long and int changes are ignored.
                callback.onCompleted(path);
            }

            @Override
            public void onLongChanged(String key, long oldVal, long newVal) {
            }

            @Override
            public void onIntChanged(String key, int oldVal, String newVal) {
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, which reads the object id first and then the id.
        dest.writeString(user.getObjectId());
        dest.writeString(user.getId());
    }

    public static final Creator<UserImpl> CREATOR = new Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel in) {
            return new UserImpl(new User2(in.readString(), in.readString()));
        }

        @Override
        public UserImpl[] newArray(int size) {
            return new UserImpl[size];
        }
    };
}
