/*
 * Receives the queried meet binder and writes the topic and meet permission onto it through the
 * presenter's meet interactor. The update is skipped once the presenter is cleaned up or when the
 * topic is empty, and query errors are ignored.
 */
package com.belrazo.mepsdk.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;

class MeetUpdateCallback implements ResultCallback<UserBinder> {
    final InviteCallback invite;

    MeetUpdateCallback(InviteCallback invite) {
        this.invite = invite;
    }

    @Override
    public void onCompleted(UserBinder result) {
        if (invite.presenter.meetInteractor != null && !TextUtils.isEmpty(invite.topic)) {
            // Set topic
            invite.presenter.meetInteractor.updateItem(result, null, 0, 0, null, invite.topic, invite.meetAllowed,
                    null, null, new MeetUpdateLogCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }
}
