package com.belrazo.sdk2.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A phone-system (UC) call: its state, the peer's name and SIP number, and the peer's avatar. It travels in
 * intents ("call_item").
 */
public interface Call extends Parcelable {

    /**
     * Where the call stands (ringing, connected, ended, ...).
     */
    CallState getState();

    String getPeerName();

    String getPeerSipNumber();

    void fetchPeerAvatar(ApiCallback<String> callback);
}
