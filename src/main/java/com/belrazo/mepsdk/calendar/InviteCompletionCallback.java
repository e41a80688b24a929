/*
 * Ends the invite step: on either outcome the screen's progress is hidden if the view is still
 * attached, and on failure the error is logged and its code handed to UsageLimitUtils.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

class InviteCompletionCallback implements MeetCallback<Void> {
    final InviteCallback invite;

    InviteCompletionCallback(InviteCallback invite) {
        this.invite = invite;
    }

    @Override
    public void onCompleted(Void result) {
        if (invite.presenter.view != null) {
            invite.presenter.view.hideProgress();
        }
    }

    @Override
    public void onFailed(MeetError error) {
        if (invite.presenter.view != null) {
            invite.presenter.view.hideProgress();
        }
        Log.e(CallNowPresenterImpl.TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getMessage());
        UsageLimitUtils.handleMeetError(error.getCode());
    }
}
