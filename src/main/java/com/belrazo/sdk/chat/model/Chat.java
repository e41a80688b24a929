package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

/**
 * A conversation as the SDK hands it to the host app; its id is the binder (board) id.
 */
public interface Chat extends Parcelable {
    String getId();
}
