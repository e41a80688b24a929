package com.belrazo.sdk2.meet.model;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A phone-system (UC) call: the peer's name and SIP number, and the peer's avatar.
 */
public interface Call {

    String getPeerName();

    String getPeerSipNumber();

    void fetchPeerAvatar(ApiCallback<String> callback);
}
