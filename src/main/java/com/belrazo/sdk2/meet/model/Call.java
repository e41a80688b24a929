package com.belrazo.sdk2.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A phone-system (UC) call: the peer's name and SIP number, and the peer's avatar. It travels in
 * intents ("call_item").
 */
public interface Call extends Parcelable {

    String getPeerName();

    String getPeerSipNumber();

    void fetchPeerAvatar(ApiCallback<String> callback);
}
