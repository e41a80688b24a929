package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

/**
 * A meet as the SDK hands it to the host app (it travels in intents, so it is Parcelable).
 */
public interface Meet extends Parcelable {
    String getId();

    String getTopic();

    User getHost();

    boolean isUCMeet();
}
