/*
 * Closes the topic-update chain: errors from the meet update are logged under the presenter's tag,
 * and success needs no action.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

class MeetUpdateLogCallback implements ResultCallback<UserBinder>
{
    MeetUpdateLogCallback(MeetUpdateCallback updateCallback)
    {

    }

    @Override
    public void onCompleted(UserBinder result) {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(CallNowPresenterImpl.TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, errorMessage);
    }
}
