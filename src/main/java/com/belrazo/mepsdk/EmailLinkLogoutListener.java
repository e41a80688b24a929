/*
 * Resumes an email link after a logged-out account has been removed, reusing the arguments held by
 * the EmailLinkCallback that created it.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.interactor.ResultCallback;

class EmailLinkLogoutListener implements ResultCallback<Void> {
    EmailLinkLogoutListener(EmailLinkCallback emailLinkCallback) {
        outer = emailLinkCallback;
    }

    final EmailLinkCallback outer;

    @Override
    public void onCompleted(Void object)
    {
        MepClientInternal.linkWithEmailInternal(
                outer.email, outer.password, outer
                        .verificationCode, outer.forceLink, outer.callback);
    }

    /**
     * A failed removal still goes on to log in, so the link attempt never stops at this step.
     */
    @Override
    public void onError(int errorCode, String errorMsg)
    {
        MepClientInternal.linkWithEmailInternal(
                outer.email, outer.password, outer
                        .verificationCode, outer.forceLink, outer.callback);
    }
}
