/*
 * Resumes a phone link once a logged-out account has been removed, reading the arguments back from
 * its PhoneLinkCallback.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.interactor.ResultCallback;

class PhoneLinkLogoutListener implements ResultCallback<Void> {
    PhoneLinkLogoutListener(PhoneLinkCallback phoneLinkCallback) {
        outer = phoneLinkCallback;
    }

    final PhoneLinkCallback outer;

    @Override
    public void onCompleted(Void object)
    {
        MepClientInternal.linkWithPhoneInternal(
                outer.phoneNumber, outer.password,
                outer.verificationCode, outer.forceLink, outer.callback);
    }

    /**
     * A failed removal is ignored: the login still runs with the same arguments, so the link
     * attempt continues.
     */
    @Override
    public void onError(int errorCode, String errorMsg)
    {
        MepClientInternal.linkWithPhoneInternal(
                outer.phoneNumber, outer.password,
                outer.verificationCode, outer.forceLink, outer.callback);
    }
}
