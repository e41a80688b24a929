package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A user as the SDK hands it to the host app.
 */
public interface User extends Parcelable {
    String getUserId();

    String getName();

    String getOrgId();

    boolean isMyself();

    /**
     * Fetches the user's avatar picture: the callback gets its local path, or an error when the
     * user has no picture.
     */
    void fetchAvatar(ApiCallback<String> callback);
}
